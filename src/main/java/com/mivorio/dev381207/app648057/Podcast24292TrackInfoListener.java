/*
 * Handles the lookup result for one item on Podcast24292. Found and null results differ only in
 * artist, album and year.
 */
package com.mivorio.dev381207.app648057;

/**
 * Closes dialog 3, fills the track info fields for item and opens dialog 2.
 */
final class Podcast24292TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Podcast24292 podcast;

    Podcast24292TrackInfoListener(Podcast24292 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removing dialog 3 first keeps the waiting dialog from staying under dialog 2.
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfo();
        this.podcast.trackInfoTitle = item.title;
        // Null info blanks artist, album and year rather than keeping the values of a previously
        // shown item.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // Shoutcast is blanked in both cases.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = item.description;
        // Runs only after all six fields are written.
        this.podcast.updateTrackInfoViews();
        // Set before showDialog(2) so the dialog is built with the flag already on.
        this.podcast.showingTrackInfo = true;
        // Runs after the flag is set and just before showDialog(2).
        this.podcast.prepareTrackInfoDialog();
        this.podcast.showDialog(2);
    }
}
