/*
 * TrackInfoListener that turns a finished lookup for one item into the track info dialog of a
 * Podcast30273 screen. It closes the getting-track-info dialog, clears the screen's earlier info
 * and fills the six text fields from the item and, when present, from trackInfo. It then pushes
 * the texts to the views and opens the dialog.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30273TrackInfoLoaded implements TrackInfoListener {
    final Podcast30273 owner;
    final AudioItem item;

    Podcast30273TrackInfoLoaded(Podcast30273 podcast, AudioItem audioitem) {
        owner = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Set up the track info dialog and show it
        owner.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);        
        owner.clearTrackInfo();
        // Title and description always come from the item, never from trackInfo.
        owner.trackTitle = item.title;
        // A null trackInfo blanks artist, album and year instead of keeping a previous track's
        // values.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Always cleared for this kind of lookup.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // Must follow all six assignments, because Podcast30273.updateTrackInfoViews reads the
        // fields at this moment.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Prepared after the views are updated and before the dialog is shown.
        owner.prepareTrackInfoDialog();
        owner.showDialog(PodcastListScreen.DIALOG_TRACK_INFO);
    }
}
