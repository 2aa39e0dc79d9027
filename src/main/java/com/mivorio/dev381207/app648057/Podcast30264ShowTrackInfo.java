/*
 * Opens track info dialog 2 on Podcast30264 for an item without lookup data, after closing waiting
 * dialog 3.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30264ShowTrackInfo implements Runnable {
    final Podcast30264 activity;
    
    final AudioItem item;

    Podcast30264ShowTrackInfo(Podcast30264 podcast30264, AudioItem audioitem) {
        activity = podcast30264;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Clearing comes first, ahead of refreshTrackInfo and the field writes.
        activity.clearTrackInfo();
        // Here refreshTrackInfo runs before the fields are filled. Only the title and description
        // come from the item, and the rest stay empty.
        activity.refreshTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The views update after all six fields are set.
        activity.updateTrackInfoViews();
        activity.trackInfoShowing = true;
        // Dialog 2 opens last, once trackInfoShowing is true.
        activity.showDialog(2);
    }
}
