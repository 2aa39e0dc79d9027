/*
 * Opens dialog 2 on Podcast30270 for one item with only its title and description; the other
 * fields are set to empty strings.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30270TrackInfoRunnable implements Runnable {
    final Podcast30270 podcast;
    final AudioItem item;

    Podcast30270TrackInfoRunnable(final Podcast30270 podcast, final AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.updateNotification();
        // sendTrackInfoBroadcast runs before the fields are written and sendTrackInfoListBroadcast
        // after them. Podcast30270TrackInfoListener calls them in the opposite places.
        this.podcast.sendTrackInfoBroadcast();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.sendTrackInfoListBroadcast();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
