/*
 * Replaces waiting dialog 3 with track info dialog 2 on Podcast24294 for one item. Title and
 * description come from the item, and the rest are blank.
 */
package com.mivorio.dev381207.app648057;

final class Podcast24294ShowTrackInfoRunnable implements Runnable {
    final Podcast24294 owner;
    final AudioItem item;

    Podcast24294ShowTrackInfoRunnable(Podcast24294 podcast24294,
            AudioItem audioItem) {
        owner = podcast24294;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same display as a loaded track without lookup data: every extra field is blanked, then
        // dialog 2 opens last.
        owner.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
        // cancelLoadTrackInfo and startTrackInfoFade both run before any field is written.
        owner.cancelLoadTrackInfo();
        owner.startTrackInfoFade();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Only updates the views, so it must follow all six field writes.
        owner.updateTrackInfoImage();
        // The flag is already true when dialog 2 opens.
        owner.showingTrackInfo = true;
        owner.showDialog(PodcastListScreen.DIALOG_TRACK_INFO);
    }
}
