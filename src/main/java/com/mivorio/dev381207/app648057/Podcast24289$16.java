package com.mivorio.dev381207.app648057;

/**
 * Fills and shows the track info dialog. Title and description always come from the item; null
 * info leaves artist, album and year empty.
 */
final class Podcast24289$16 implements TrackInfoListener {

    final Podcast24289 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Podcast24289.access$4700(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast24289.access$4500(this$0);
        this$0.showingTrackInfo = true;
        Podcast24289.access$4900(this$0);
        this$0.showDialog(2);
    }

    Podcast24289$16(Podcast24289 podcast, AudioItem audioitem)
    {
        this$0 = podcast;
        val$item = audioitem;
    }
}
