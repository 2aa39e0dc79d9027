/*
 * Shows dialog 2 for one captured audio item without fetching anything. It closes the waiting
 * dialog, saves the playlist state, then fills the podcast instance's track info fields from the
 * item's title and description with the other sections blank. Finally it refreshes the view and
 * opens the dialog.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30507ShowTrackInfo implements Runnable {

	final AudioItem item;

	Podcast30507ShowTrackInfo(Podcast30507 podcast30507, AudioItem audioitem) {
		podcastInstance = podcast30507;
		item = audioitem;
	}

	/**
	 * Fills only the title and description from the audio item and blanks the rest.
	 */
	@Override
	public final void run() {
		podcastInstance.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
		podcastInstance.clearTrackInfo();
		// Unlike the TrackInfoListener, this saves the playlist state before the track fields are
		// set.
		podcastInstance.savePlaylistState();
		podcastInstance.trackInfoTitle = item.title;
		podcastInstance.trackInfoArtist = "";
		podcastInstance.trackInfoAlbum = "";
		podcastInstance.trackInfoYear = "";
		podcastInstance.trackInfoShoutcast = "";
		podcastInstance.trackInfoDescription = item.description;
		podcastInstance.refreshTrackView();
		podcastInstance.showingTrackInfo = true;
		// Dialog 2 is built from the fields set above, so it has to be opened after them.
		podcastInstance.showDialog(PodcastListScreen.DIALOG_TRACK_INFO);
	}

	final Podcast30507 podcastInstance;
}
