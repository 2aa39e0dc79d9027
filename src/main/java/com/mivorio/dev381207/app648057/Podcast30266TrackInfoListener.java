/*
 * Copies one Podcast30266 item's title and description, plus any fetched artist, album and year,
 * onto the activity, then opens DIALOG_TRACK_INFO.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30266TrackInfoListener implements com.mivorio.dev381207.app648057.TrackInfoListener {
	Podcast30266TrackInfoListener(Podcast30266 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.podcast.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
		this.podcast.clearTrackInfo();
		this.podcast.trackInfoTitle = this.item.title;
		// A null trackInfo still opens the dialog. The three fields get empty strings, so no
		// earlier item's values remain.
		if (trackInfo != null) {
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.updateTrackInfoViews();
		this.podcast.showingTrackInfo = true;
		// Runs after showingTrackInfo is set. Podcast30266TrackInfoRunnable instead calls it
		// before any field is written.
		this.podcast.prepareTrackInfoDialog();
		this.podcast.showDialog(PodcastListScreen.DIALOG_TRACK_INFO);
	}

	final Podcast30266 podcast;
	final AudioItem item;
}
