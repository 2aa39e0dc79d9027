/*
 * Runnable that closes dialog 3 on a Podcast30275 screen and opens dialog 2 with only the item's
 * own title and description.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30275TrackInfoRunnable implements Runnable {
    final Podcast30275 podcast;
    final AudioItem item;

    Podcast30275TrackInfoRunnable(Podcast30275 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Shows only the item's title and description, with artist, album, year and shoutcast blank.
     * Dialog 2 opens after the fields are set.
     */
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // cancelGettingTrackInfo and startTrackInfoThread both run before any field is set. In
        // Podcast30275TrackInfoListener the thread is started only after the flag is true.
        this.podcast.cancelGettingTrackInfo();
        this.podcast.startTrackInfoThread();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // setTrackInfoTitle follows all six assignments, so it sees this item's values.
        this.podcast.setTrackInfoTitle();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
