/*
 * Replaces waiting dialog 3 with track info dialog 2 on Podcast24290 when an item has no lookup
 * data.
 */
package com.mivorio.dev381207.app648057;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * cleared.
 */
final class Podcast24290ShowTrackInfo implements Runnable
{
    final Podcast24290             activity;
    final AudioItem                item;

    Podcast24290ShowTrackInfo(Podcast24290 parent, AudioItem audioitem)
    {
        activity = parent;
        item = audioitem;
    }

    @Override
    public final void run()
    {
            activity.removeDialog(3);
            activity.clearTrackInfo();
            // Runs before the fields are filled, whereas the listener calls it after
            // updateTrackInfoViews.
            activity.prepareTrackInfoDialog();
            activity.mTrackInfoTitle = item.title;
            activity.mTrackInfoArtist = "";
            activity.mTrackInfoAlbum = "";
            activity.mTrackInfoYear = "";
            activity.mTrackInfoShoutcast = "";
            activity.mTrackInfoDescription = item.description;
            // Runs after all six m-prefixed fields are set, so the views never mix values from two
            // items.
            activity.updateTrackInfoViews();
            // The flag is already true when showDialog(2) runs.
            activity.mShowingTrackInfo = true;
            activity.showDialog(2);
    }
}
