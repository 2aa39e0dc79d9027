/*
 * Turns a lookup result for one item into the Podcast24289 track info dialog. All six text fields
 * are written directly on the activity before any view update.
 */
package com.mivorio.dev381207.app648057;

/**
 * Fills and shows the track info dialog. Title and description always come from the item; null
 * info leaves artist, album and year empty.
 */
final class Podcast24289TrackInfoListener implements TrackInfoListener {

    final Podcast24289 podcast;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The waiting dialog goes first, so it never sits under dialog 2.
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Shoutcast is blanked whatever the result.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The views update after all six writes. prepareTrackInfoDialog then runs with the flag
        // already set, and showDialog(2) comes last.
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }

    Podcast24289TrackInfoListener(Podcast24289 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        item = audioitem;
    }
}
