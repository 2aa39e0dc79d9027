/*
 * Runnable that closes the getting-track-info dialog and opens the track info dialog for an item,
 * using only what the item itself carries and no looked-up details.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30273ShowTrackInfo implements Runnable {
    final Podcast30273 owner;
    final AudioItem item;

    Podcast30273ShowTrackInfo(Podcast30273 podcast, AudioItem audioitem) {
        owner = podcast;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows the dialog with only the item's own title and description. Artist, album, year and
        // shoutcast stay empty.
        owner.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);        
        owner.clearTrackInfo();
        // The dialog is prepared before the fields are set here.
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        // The flag is already true when showDialog runs, because it is set on the line before.
        owner.showingTrackInfo = true;
        owner.showDialog(PodcastListScreen.DIALOG_TRACK_INFO);
    }
}
