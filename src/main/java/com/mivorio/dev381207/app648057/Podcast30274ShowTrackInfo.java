package com.mivorio.dev381207.app648057;

final class Podcast30274ShowTrackInfo
    implements Runnable
{

    /**
     * Shows the same track info dialog as the null-info callback. Only the item's title and
     * description are set, and every other field is empty.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.refreshTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Podcast30274 this$0;
    final AudioItem val$item;

    Podcast30274ShowTrackInfo(Podcast30274 podcast30274, AudioItem audioitem)
    {
        this$0 = podcast30274;
        val$item = audioitem;
    }
}
