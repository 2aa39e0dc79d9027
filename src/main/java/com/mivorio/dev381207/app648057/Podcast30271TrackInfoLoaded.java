/*
 * Handles track info for one Podcast30271 item. It clears the old track info and copies the item's
 * title and description, plus any fetched artist, album and year, onto the activity. It then
 * updates the views, calls refreshTrackInfo and opens dialog 2.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30271TrackInfoLoaded
    implements TrackInfoListener
{

    Podcast30271TrackInfoLoaded(Podcast30271 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with artist, album and year blank.
        if(trackinfo != null)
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
        // The shoutcast field is always cleared, and the description comes from the item rather
        // than the fetched info.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Runs after all six fields are assigned, so the views show this item only.
        podcast.updateTrackInfoViews();
        // Set before showDialog(2).
        podcast.showingTrackInfo = true;
        // Runs after showingTrackInfo is true here. Podcast30271ShowTrackInfo calls it before the
        // fields are set.
        podcast.refreshTrackInfo();
        podcast.showDialog(2);
    }

    private final Podcast30271 podcast;
    private final AudioItem item;
}
