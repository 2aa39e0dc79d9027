package com.mivorio.dev381207.app648057;

/**
 * Listener that shows the track info dialog once track information is available
 */
final class Podcast30503$16 implements TrackInfoListener {
	final Podcast30503 podcast;
	final AudioItem item;

	Podcast30503$16(Podcast30503 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.podcast.removeDialog(3);
		Podcast30503.access$4700(this.podcast);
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
		Podcast30503.access$4500(this.podcast);
		this.podcast.showingTrackInfo = true;
		Podcast30503.access$4900(this.podcast);
		this.podcast.showDialog(2);
	}
}
