/*
 * Opens DIALOG_TRACK_INFO on Podcast30266 with only the item's title and description; every
 * fetched field is set to an empty string.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30266TrackInfoRunnable implements Runnable {
	Podcast30266TrackInfoRunnable(Podcast30266 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
		this.podcast.clearTrackInfo();
		// Runs before the fields are written here. Podcast30266TrackInfoListener calls it just
		// before showDialog instead.
		this.podcast.prepareTrackInfoDialog();
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		// Runs once all six fields hold this item's values.
		this.podcast.updateTrackInfoViews();
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(PodcastListScreen.DIALOG_TRACK_INFO);
	}

	final Podcast30266 podcast;
	final AudioItem item;
}
