package com.mivorio.dev381207.app648057;

final class Podcast30504$16 implements TrackInfoListener {
    final AudioItem audioItem;
    final Podcast30504 podcast;

    Podcast30504$16(Podcast30504 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    /**
     * Closes dialog 3, fills the track-info fields and then shows dialog 2.
     */
    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast30504.access$4700(podcast);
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
        Podcast30504.access$4500(podcast);
        podcast.showingTrackInfo = true;
        Podcast30504.access$4900(podcast);
        podcast.showDialog(2);
    }
}
