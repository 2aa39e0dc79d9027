/*
 * TrackInfoListener that fills a Podcast30504 screen's six track info fields from one item and an
 * optional TrackInfo.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30504TrackInfoLoaded implements TrackInfoListener {
    final AudioItem audioItem;
    final Podcast30504 podcast;

    Podcast30504TrackInfoLoaded(Podcast30504 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    /**
     * Closes dialog 3, fills the track-info fields and then shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        // clearTrackInfoTask runs before any field is written.
        podcast.clearTrackInfoTask();
        // The title always comes from the item, never from trackInfo.
        podcast.trackInfoTitle = audioItem.title;
        // A null trackInfo blanks artist, album and year, so no values from an earlier track are
        // shown.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = audioItem.description;
        // resetTrackInfoScroll runs only after all six fields are assigned.
        podcast.resetTrackInfoScroll();
        podcast.showingTrackInfo = true;
        // clearTrackInfoItem runs after the flag is set and just before dialog 2. The show
        // runnable calls it before filling the fields.
        podcast.clearTrackInfoItem();
        podcast.showDialog(2);
    }
}
