package com.mivorio.dev381207.app648057;

/**
 * Both branches end by showing dialog 2. When no info was found, artist, album and year are blank.
 */
final class Podcast24290$16 implements TrackInfoListener
{
    final Podcast24290             activity;
    final AudioItem                item;

    Podcast24290$16(Podcast24290 parent, AudioItem audioitem)
    {
        activity = parent;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        if (trackinfo != null)
        {
            // Remove the wait dialog and show the track info dialog with the
            // details that were found.
            activity.removeDialog(3);
            Podcast24290.access$4700(activity);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
            activity.trackInfoShoutcast = "";
            // The description always comes from the item, never from the track info.
            activity.trackInfoDescription = item.description;
            Podcast24290.access$4500(activity);
            // The flag is set before dialog 2 is shown.
            activity.showingTrackInfo = true;
            Podcast24290.access$4900(activity);
            activity.showDialog(2);
        } else
        {
            activity.removeDialog(3);
            // Show the dialog anyway, without artist, album or year.
            Podcast24290.access$4700(activity);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Podcast24290.access$4500(activity);
            activity.showingTrackInfo = true;
            Podcast24290.access$4900(activity);
            activity.showDialog(2);
        }
    }
}
