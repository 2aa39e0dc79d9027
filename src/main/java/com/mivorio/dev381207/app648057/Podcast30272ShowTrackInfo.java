/*
 * Runnable bound to one Podcast30272 and one AudioItem. It removes dialog 3, clears and refreshes
 * the track info, and writes the item's fields. It then updates the views and sets
 * showingTrackInfo before opening dialog 2.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30272ShowTrackInfo implements Runnable {
    final Podcast30272 podcast;
    final AudioItem item;

    Podcast30272ShowTrackInfo(Podcast30272 podcast30272, AudioItem audioItem) {
        this.podcast = podcast30272;
        this.item = audioItem;
    }

    /**
     * Shows dialog 2 with only the item's title and description. Every other field is blanked.
     */
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfo();
        // Runs before any field is written here. In Podcast30272TrackInfoLoaded it runs after
        // showingTrackInfo is set.
        this.podcast.refreshTrackInfo();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.updateTrackInfoViews();
        this.podcast.showingTrackInfo = true;
        // The fields are assigned before showDialog(2) so the dialog is built from them.
        this.podcast.showDialog(2);
    }
}
