/*
 * Handles track info for one Podcast30270 item. After dialog 3 is removed, it calls
 * updateNotification and fills the track info fields from the item and any TrackInfo. It then
 * calls sendTrackInfoListBroadcast, sets showingTrackInfo, calls sendTrackInfoBroadcast and opens
 * dialog 2.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30270TrackInfoListener implements TrackInfoListener {
    final Podcast30270 podcast;
    final AudioItem item;

    Podcast30270TrackInfoListener(final Podcast30270 podcast, final AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.podcast.removeDialog(3);
        this.podcast.updateNotification();
        this.podcast.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from the previous track do not
        // linger.
        if (ti != null) {
            this.podcast.trackInfoArtist = ti.artist;
            this.podcast.trackInfoAlbum = ti.album;
            this.podcast.trackInfoYear = ti.year;
        }
        else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // Empty on both branches. The description always comes from the item, never from the
        // TrackInfo.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // The dialog is scrolled to the top before showingTrackInfo is set, and the shown item is
        // forgotten after it.
        this.podcast.sendTrackInfoListBroadcast();
        this.podcast.showingTrackInfo = true;
        // Podcast30270TrackInfoRunnable calls this before the fields are set instead of after.
        // Check both classes when changing the order.
        this.podcast.sendTrackInfoBroadcast();
        this.podcast.showDialog(2);
    }
}
