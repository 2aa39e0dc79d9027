/*
 * TrackInfoListener that turns a finished lookup for one item into the track info fields of a
 * Podcast30275 screen and then opens dialog 2.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30275TrackInfoListener implements TrackInfoListener {
    final Podcast30275 podcast;
    final AudioItem item;

    Podcast30275TrackInfoListener(Podcast30275 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the fetch stopped before the fields are filled. A null result
        // leaves artist, album and year empty. Dialog 2 is shown only after every field is set.
        this.podcast.removeDialog(3);
        this.podcast.cancelGettingTrackInfo();
        // Title and description always come from the item and never from trackInfo.
        this.podcast.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // setTrackInfoTitle runs only after all six fields are assigned.
        this.podcast.setTrackInfoTitle();
        this.podcast.showingTrackInfo = true;
        // Here startTrackInfoThread runs after showingTrackInfo is true.
        // Podcast30275TrackInfoRunnable starts it before any field is set.
        this.podcast.startTrackInfoThread();
        this.podcast.showDialog(2);
    }
}
