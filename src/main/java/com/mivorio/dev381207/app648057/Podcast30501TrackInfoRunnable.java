/*
 * Runnable that closes dialog 3 on a Podcast30501 screen and opens dialog 2 using only the item's
 * own fields.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30501TrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Podcast30501 podcast;

	Podcast30501TrackInfoRunnable(Podcast30501 activity, AudioItem audioItem) {
		super();
		podcast = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// This shows the title and description only, with every other field empty.
		podcast.removeDialog(3);
		podcast.clearTrackInfoTask();
		// Both clean-up calls run before any field is set, unlike Podcast30501TrackInfoListener,
		// where clearPendingTrackItem comes last.
		podcast.clearPendingTrackItem();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// resetTrackInfoScroll follows all six assignments and comes before the flag.
		podcast.resetTrackInfoScroll();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
