package com.mivorio.dev381207.app648057;

final class Podcast30501$17 implements Runnable {
	final AudioItem item;
	final Podcast30501 podcast;

	Podcast30501$17(Podcast30501 activity, AudioItem audioItem) {
		super();
		podcast = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// This shows the title and description only, with every other field empty.
		podcast.removeDialog(3);
		Podcast30501.access$4700(podcast);
		Podcast30501.access$4900(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast30501.access$4500(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
