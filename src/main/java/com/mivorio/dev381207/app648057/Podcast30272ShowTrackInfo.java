package com.mivorio.dev381207.app648057;

final class Podcast30272ShowTrackInfo implements Runnable {
    final Podcast30272 this$0;
    final AudioItem val$item;

    Podcast30272ShowTrackInfo(Podcast30272 podcast30272, AudioItem audioItem) {
        this.this$0 = podcast30272;
        this.val$item = audioItem;
    }

    /**
     * Shows dialog 2 with only the item's title and description. Every other field is blanked.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.refreshTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        // The fields are assigned before showDialog(2) so the dialog is built from them.
        this.this$0.showDialog(2);
    }
}
