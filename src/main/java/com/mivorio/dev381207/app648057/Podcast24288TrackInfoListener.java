/*
 * Receives the lookup result for one item and turns it into the Podcast24288 track info dialog. It
 * writes the six text fields on the activity and commits them with updateTrackDisplay(). It then
 * sets showingTrackInfo, calls refreshTrackInfo() and opens dialog 2 last.
 */
package com.mivorio.dev381207.app648057;

final class Podcast24288TrackInfoListener implements TrackInfoListener {
    final Podcast24288 podcast;
    final AudioItem item;

    Podcast24288TrackInfoListener(Podcast24288 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(com.mivorio.dev381207.app648057.TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        podcast.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
        // The base request state is cleared before the fields are rewritten for this item.
        podcast.clearTrackInfo();
        podcast.trackTitle = item.title;
        // A null info still opens the dialog, with empty strings rather than nulls.
        if(info != null) {
            podcast.trackArtist = info.artist;
            podcast.trackAlbum = info.album;
            podcast.trackYear = info.year;
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }

        // Title and description always come from item, never from info.
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.updateTrackDisplay();
        // The flag is set before refreshTrackInfo() and showDialog(2), so it is already true when
        // the dialog opens.
        podcast.showingTrackInfo = true;
        podcast.refreshTrackInfo();
        podcast.showDialog(PodcastListScreen.DIALOG_TRACK_INFO);
    }
}
