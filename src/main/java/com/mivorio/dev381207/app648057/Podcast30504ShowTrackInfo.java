/*
 * Runnable that opens the track info dialog of a Podcast30504 screen from the item alone, with no
 * looked-up details.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30504ShowTrackInfo implements Runnable {
	final AudioItem audioItem;
	final Podcast30504 podcast;

	Podcast30504ShowTrackInfo(Podcast30504 podcast, AudioItem audioItem) {
        this.podcast = podcast;
		this.audioItem = audioItem;
	}

	/**
	 * Closes dialog 3 and shows dialog 2 with only the title and description. All other fields are
	 * blanked so no values from an earlier track remain.
	 */
	@Override
	public final void run() {
		podcast.removeDialog(3);
		// clearTrackInfoTask and clearTrackInfoItem both run before any field is set.
		// Podcast30504TrackInfoLoaded calls clearTrackInfoItem only just before the dialog.
		podcast.clearTrackInfoTask();
		podcast.clearTrackInfoItem();
		podcast.trackInfoTitle = audioItem.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = audioItem.description;
		// resetTrackInfoScroll follows all six assignments and comes before the flag.
		podcast.resetTrackInfoScroll();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

}
