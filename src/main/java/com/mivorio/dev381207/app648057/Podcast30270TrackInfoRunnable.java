package com.mivorio.dev381207.app648057;

final class Podcast30270TrackInfoRunnable implements Runnable {
    final Podcast30270 this$0;
    final AudioItem val$trackAudioItem;

    Podcast30270TrackInfoRunnable(final Podcast30270 podcast, final AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$trackAudioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.updateNotification();
        this.this$0.sendTrackInfoBroadcast();
        this.this$0.trackInfoTitle = this.val$trackAudioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$trackAudioItem.description;
        this.this$0.sendTrackInfoListBroadcast();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
