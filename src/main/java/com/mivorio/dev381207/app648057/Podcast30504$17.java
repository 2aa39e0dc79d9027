package com.mivorio.dev381207.app648057;

final class Podcast30504$17 implements Runnable {
	final AudioItem audioItem;
	final Podcast30504 podcast;

	Podcast30504$17(Podcast30504 podcast, AudioItem audioItem) {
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
		Podcast30504.access$4700(podcast);
		Podcast30504.access$4900(podcast);
		podcast.trackInfoTitle = audioItem.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = audioItem.description;
		Podcast30504.access$4500(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

}
