/*
 * TrackInfoListener that fills a Podcast30503 screen's six track info fields from one item and an
 * optional TrackInfo, then opens dialog 2.
 */
package com.mivorio.dev381207.app648057;

/**
 * Listener that shows the track info dialog once track information is available
 */
final class Podcast30503TrackInfoListener implements TrackInfoListener {
	final Podcast30503 podcast;
	final AudioItem item;

	Podcast30503TrackInfoListener(Podcast30503 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.podcast.removeDialog(3);
		// clearTrackInfoTask runs before any field is written.
		this.podcast.clearTrackInfoTask();
		this.podcast.trackInfoTitle = this.item.title;
		// A null trackInfo blanks artist, album and year so values from a previously shown item do
		// not remain.
		if (trackInfo != null) {
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		// Always cleared on this path, whatever trackInfo holds.
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		// resetTrackInfoScroll comes after all six fields are assigned.
		this.podcast.resetTrackInfoScroll();
		this.podcast.showingTrackInfo = true;
		// clearPendingTrackItem runs after the flag is set and just before dialog 2.
		// Podcast30503TrackInfoRunnable calls it before filling the fields.
		this.podcast.clearPendingTrackItem();
		this.podcast.showDialog(2);
	}
}
