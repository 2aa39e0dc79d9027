/*
 * TrackInfoListener that fills a Podcast30501 screen's six track info fields from one item and an
 * optional TrackInfo, then opens dialog 2.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30501TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Podcast30501 podcast;

	Podcast30501TrackInfoListener(Podcast30501 activity, AudioItem audioItem) {
		super();
		podcast = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown with the track info.
		podcast.removeDialog(3);
		// clearTrackInfoTask runs right after dialog 3 closes and before any field is written.
		podcast.clearTrackInfoTask();
		podcast.trackInfoTitle = item.title;
		// Null info clears artist, album and year so values from an earlier track do not show.
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// resetTrackInfoScroll follows all six assignments.
		podcast.resetTrackInfoScroll();
		podcast.showingTrackInfo = true;
		// On this path clearPendingTrackItem runs only after the flag is set.
		// Podcast30501TrackInfoRunnable calls it before filling the fields.
		podcast.clearPendingTrackItem();
		podcast.showDialog(2);
	}
}
