package com.mivorio.dev381207.app648057;

/**
 * Closes dialog 3, fills the track info fields for val$item and opens dialog 2.
 */
final class Podcast24292TrackInfoListener implements TrackInfoListener {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Podcast24292 this$0;

    Podcast24292TrackInfoListener(Podcast24292 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = val$item.title;
        // Null info blanks artist, album and year rather than keeping the values of a previously
        // shown item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.updateTrackInfoViews();
        // Set before showDialog(2) so the dialog is built with the flag already on.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
