package com.mivorio.dev381207.app648057;

final class Podcast30272TrackInfoLoaded implements TrackInfoListener {
    final Podcast30272 this$0;
    final AudioItem val$item;

    Podcast30272TrackInfoLoaded(Podcast30272 podcast30272, AudioItem audioItem) {
        this.this$0 = podcast30272;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, whether or not track info arrived.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfo();
        // All fields are set first, so dialog 2 is built from this item's values.
        this.this$0.showDialog(2);
    }
}
