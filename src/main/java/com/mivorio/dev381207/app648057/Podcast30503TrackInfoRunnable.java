/*
 * Runnable for a Podcast30503 screen that closes dialog 3, fills the track info fields from the
 * item and opens dialog 2.
 */
package com.mivorio.dev381207.app648057;

/**
 * Shows the track info dialog using only the item's own title and description
 */
final class Podcast30503TrackInfoRunnable implements Runnable {
	final Podcast30503 podcast;
	final AudioItem item;

	Podcast30503TrackInfoRunnable(Podcast30503 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		// Both clean-up calls run before any field is set. In the listener, clearPendingTrackItem
		// comes last.
		this.podcast.clearTrackInfoTask();
		this.podcast.clearPendingTrackItem();
		this.podcast.trackInfoTitle = this.item.title;
		// Only title and description come from the item. All other track fields are blanked so
		// nothing from an earlier item shows in dialog 2.
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		// resetTrackInfoScroll follows all six assignments.
		this.podcast.resetTrackInfoScroll();
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
