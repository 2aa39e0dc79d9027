/*
 * Receives a lookup for one item and opens track info dialog 2 on Podcast24290. Both branches run
 * the same steps in the same order: remove dialog 3, clearTrackInfo, write six fields,
 * updateTrackInfoViews, set mShowingTrackInfo, prepareTrackInfoDialog, then showDialog(2). They
 * differ only in where artist, album and year come from.
 */
package com.mivorio.dev381207.app648057;

/**
 * Both branches end by showing dialog 2. When no info was found, artist, album and year are blank.
 */
final class Podcast24290TrackInfoListener implements TrackInfoListener
{
    final Podcast24290             activity;
    final AudioItem                item;

    Podcast24290TrackInfoListener(Podcast24290 parent, AudioItem audioitem)
    {
        activity = parent;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The branches repeat every step, so a change of order must be made in both, or found and
        // null results will behave differently.
        if (trackinfo != null)
        {
            // Remove the wait dialog and show the track info dialog with the
            // details that were found.
            activity.removeDialog(3);
            activity.clearTrackInfo();
            activity.mTrackInfoTitle = item.title;
            activity.mTrackInfoArtist = trackinfo.artist;
            activity.mTrackInfoAlbum = trackinfo.album;
            activity.mTrackInfoYear = trackinfo.year;
            // Shoutcast is blanked even when info was found.
            activity.mTrackInfoShoutcast = "";
            // The description always comes from the item, never from the track info.
            activity.mTrackInfoDescription = item.description;
            activity.updateTrackInfoViews();
            // The flag is set before dialog 2 is shown.
            activity.mShowingTrackInfo = true;
            // Runs after the views update. The runnable instead calls it before filling the
            // fields.
            activity.prepareTrackInfoDialog();
            activity.showDialog(2);
        } else
        {
            activity.removeDialog(3);
            // Show the dialog anyway, without artist, album or year.
            activity.clearTrackInfo();
            // The title still comes from the item when the lookup found nothing.
            activity.mTrackInfoTitle = item.title;
            activity.mTrackInfoArtist = "";
            activity.mTrackInfoAlbum = "";
            activity.mTrackInfoYear = "";
            activity.mTrackInfoShoutcast = "";
            activity.mTrackInfoDescription = item.description;
            activity.updateTrackInfoViews();
            // The flag is set before dialog 2 is prepared and shown, as in the other branch.
            activity.mShowingTrackInfo = true;
            activity.prepareTrackInfoDialog();
            activity.showDialog(2);
        }
    }
}
