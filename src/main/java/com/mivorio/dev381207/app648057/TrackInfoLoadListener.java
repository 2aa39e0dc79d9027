/*
 * Handles a track-info lookup for one audio item by filling the activity's track fields, with
 * title and description from the item and artist, album and year from the lookup result, and then
 * refreshes the view and shows dialog 2.
 */
package com.mivorio.dev381207.app648057;

final class TrackInfoLoadListener implements TrackInfoListener {
        final Podcast24287 owner;
        final AudioItem item;
        TrackInfoLoadListener(Podcast24287 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }
        
        
        @Override
        public final void onTrackInfo(TrackInfo ti) {
            owner.removeDialog(3);
            owner.clearTrackInfoState();
            
            owner.trackTitle = item.title;
            // A null result still opens the dialog, with those three fields set to empty strings.
            if (ti != null) {
                owner.trackArtist = ti.artist;
                owner.trackAlbum = ti.album;
                owner.trackYear = ti.year;
            } else {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackYear = "";
            }
            owner.trackShoutcast = "";
            owner.trackDescription = item.description;
            
            owner.refreshTrackInfoView();
            owner.showingTrackInfo = true;
            owner.resetTrackInfoState();
            owner.showDialog(2);
        }
    }
