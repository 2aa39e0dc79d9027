/*
 * Fills the owning activity's track-info fields from one audio item alone, with no fetched
 * metadata, and then shows dialog 2 on whichever thread runs it.
 */
package com.mivorio.dev381207.app648057;

final class ShowTrackInfoRunnable implements Runnable {
        final Podcast24287 owner;
        final AudioItem item;
        ShowTrackInfoRunnable(Podcast24287 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }
        

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.clearTrackInfoState();
            owner.resetTrackInfoState();

            // Artist, album, year and Shoutcast are set to empty strings so that values from an
            // earlier track never show for this one.
            owner.trackTitle = item.title;
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
            owner.trackShoutcast = "";
            owner.trackDescription = item.description;
            owner.refreshTrackInfoView();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
