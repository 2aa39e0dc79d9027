package com.mivorio.dev381207.app648057;

/**
 * Shows the now playing info of an item without extra track info.
 * 
 */
final class Podcast24286ShowInfoRunnable implements Runnable {
	private final Podcast24286 podcast;
	private final AudioItem item;

	Podcast24286ShowInfoRunnable(final Podcast24286 p, final AudioItem i) {
		podcast = p;
		item = i;
	}

	@Override
	public final void run() {
		// This is the same display as the track info listener without a TrackInfo, so artist,
		// album and year are always empty.
		podcast.removeDialog(3); // track info dialog
		podcast.updateProgress();
		// Here prepareNowPlayingInfo runs before the fields below are set.
		podcast.prepareNowPlayingInfo();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoShoutcast = "";		
		podcast.updateTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2); // now playing info dialog
	}
}
