/*
 * Lookup callback bound to one item on Podcast30264. It writes the six track info fields from the
 * item and the result, updates the views, sets trackInfoShowing and opens dialog 2.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30264TrackInfoLoaded implements TrackInfoListener {
    final Podcast30264 activity;
    
    final AudioItem item;

    Podcast30264TrackInfoLoaded(Podcast30264 podcast30264, AudioItem audioitem) {
        activity = podcast30264;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 opens. A null trackinfo leaves artist, album and
        // year as empty strings, so only the title and description come from the item.
        activity.removeDialog(3);
        // Cleared before any field is written.
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is blanked whatever the result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.trackInfoShowing = true;
        // Runs after the views update and the flag is set. The runnable instead calls it before
        // filling the fields.
        activity.refreshTrackInfo();
        // Dialog 2 is shown last, after every field and the flag are in place.
        activity.showDialog(2);
    }
}
