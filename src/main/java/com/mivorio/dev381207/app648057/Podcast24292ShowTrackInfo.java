package com.mivorio.dev381207.app648057;

/**
 * Shows the same result as null track info: title and description come from the item, the other
 * fields are blanked, then dialog 2 opens.
 */
final class Podcast24292ShowTrackInfo implements Runnable {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Podcast24292 this$0;

    Podcast24292ShowTrackInfo(Podcast24292 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
