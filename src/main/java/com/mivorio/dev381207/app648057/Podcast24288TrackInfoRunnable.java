/*
 * Shows the Podcast24288 track info dialog for one item when there is no lookup data. Title and
 * description come from the item, and every other text is blank.
 */
package com.mivorio.dev381207.app648057;

final class Podcast24288TrackInfoRunnable implements Runnable {
    final Podcast24288 podcast;
    final AudioItem item;

    Podcast24288TrackInfoRunnable(Podcast24288 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same end state as a null track info, except refreshTrackInfo runs before the fields are
        // filled.
        podcast.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
        podcast.clearTrackInfo();
        podcast.refreshTrackInfo();
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        // Commits all six fields at once, and the blanks written above replace whatever an earlier
        // item left.
        podcast.updateTrackDisplay();
        // The flag is on before showDialog runs.
        podcast.showingTrackInfo = true;
        podcast.showDialog(PodcastListScreen.DIALOG_TRACK_INFO);
    }
}
