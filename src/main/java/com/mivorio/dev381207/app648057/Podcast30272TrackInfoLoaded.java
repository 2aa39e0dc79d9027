/*
 * Handles track info for one Podcast30272 item. The title and description always come from the
 * item. Artist, album and year come from the TrackInfo when one arrives and are blank otherwise.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30272TrackInfoLoaded implements TrackInfoListener {
    final Podcast30272 podcast;
    final AudioItem item;

    Podcast30272TrackInfoLoaded(Podcast30272 podcast30272, AudioItem audioItem) {
        this.podcast = podcast30272;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfo();
        this.podcast.trackInfoTitle = this.item.title;
        // A null trackInfo still leads to dialog 2, just with three empty fields.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // Always cleared, whether or not track info arrived.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // Views are updated once the fields are set; refreshTrackInfo follows after
        // showingTrackInfo becomes true.
        this.podcast.updateTrackInfoViews();
        this.podcast.showingTrackInfo = true;
        this.podcast.refreshTrackInfo();
        // All fields are set first, so dialog 2 is built from this item's values.
        this.podcast.showDialog(2);
    }
}
