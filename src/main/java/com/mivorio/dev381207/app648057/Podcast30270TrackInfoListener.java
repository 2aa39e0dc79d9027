package com.mivorio.dev381207.app648057;

final class Podcast30270TrackInfoListener implements TrackInfoListener {
    final Podcast30270 this$0;
    final AudioItem val$trackAudioItem;

    Podcast30270TrackInfoListener(final Podcast30270 podcast, final AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$trackAudioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.updateNotification();
        this.this$0.trackInfoTitle = this.val$trackAudioItem.title;
        // A null result blanks artist, album and year, so values from the previous track do not
        // linger.
        if (ti != null) {
            this.this$0.trackInfoArtist = ti.artist;
            this.this$0.trackInfoAlbum = ti.album;
            this.this$0.trackInfoYear = ti.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$trackAudioItem.description;
        // The dialog is scrolled to the top before showingTrackInfo is set, and the shown item is
        // forgotten after it.
        this.this$0.sendTrackInfoListBroadcast();
        this.this$0.showingTrackInfo = true;
        this.this$0.sendTrackInfoBroadcast();
        this.this$0.showDialog(2);
    }
}
