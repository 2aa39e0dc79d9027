/*
 * Fills the owner's track-info fields from a finished lookup, closes the progress dialog and opens
 * the track-info dialog.
 */
package com.mivorio.dev381207.app648057;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Podcast24294 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Podcast24294 podcast24294,
            AudioItem audioItem) {
        owner = podcast24294;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
        owner.cancelLoadTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The image and fade are set up before showDialog, so the dialog opens with every field
        // already filled.
        owner.updateTrackInfoImage();
        owner.showingTrackInfo = true;
        owner.startTrackInfoFade();
        owner.showDialog(PodcastListScreen.DIALOG_TRACK_INFO);
    }
}
