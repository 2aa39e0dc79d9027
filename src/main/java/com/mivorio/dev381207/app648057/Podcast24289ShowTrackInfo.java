package com.mivorio.dev381207.app648057;

/**
 * Shows the track info dialog without lookup data. Only title and description are filled from the
 * item; every other field is empty.
 */
final class Podcast24289ShowTrackInfo implements Runnable {

    final Podcast24289 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoDialog();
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

    Podcast24289ShowTrackInfo(Podcast24289 podcast, AudioItem audioitem)
    {
        this$0 = podcast;
        val$item = audioitem;
    }
}
