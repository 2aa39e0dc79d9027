/*
 * Fills Podcast30265's track info fields for one AudioItem and opens dialog 2. The title and
 * description always come from the item; artist, album and year come from the TrackInfo only when
 * one arrives.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30265TrackInfoLoaded implements TrackInfoListener {
	final Podcast30265 podcast;
	final AudioItem item;

	Podcast30265TrackInfoLoaded(Podcast30265 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        podcast.removeDialog(3);
        // Runs after the old dialog is gone and before any field is written, so every value set
        // below stays in place.
        podcast.clearTrackInfoRequest();
        podcast.trackInfoTitle = item.title;
        // Missing track info blanks artist, album and year, so values from an earlier track are
        // not shown. The shoutcast field is always cleared.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        }
        else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Runs after every field is set and before showingTrackInfo and showDialog(2), so the
        // dialog opens on this item's values.
        podcast.resetTrackInfoScroll();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
	}

}
