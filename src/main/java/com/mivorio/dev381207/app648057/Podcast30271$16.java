package com.mivorio.dev381207.app648057;

final class Podcast30271$16
    implements TrackInfoCallback
{

    Podcast30271$16(Podcast30271 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        podcast.removeDialog(3);
        Podcast30271.access$4700(podcast);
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
        Podcast30271.access$4500(podcast);
        // Set before showDialog(2).
        podcast.showingTrackInfo = true;
        Podcast30271.access$4900(podcast);
        podcast.showDialog(2);
    }

    private final Podcast30271 podcast;
    private final AudioItem item;
}
