package com.mivorio.dev381207.app648057;

final class Podcast30265$16 implements TrackInfoListener {
	final Podcast30265 podcast;
	final AudioItem item;

	Podcast30265$16(Podcast30265 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        podcast.removeDialog(3);
        Podcast30265.access$4700(podcast);
        podcast.trackInfoTitle = item.title;
        // Missing track info blanks artist, album and year, so values from an earlier track are
        // not shown. The shoutcast field is always cleared.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        }
        else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast30265.access$4500(podcast);
        podcast.showingTrackInfo = true;
        Podcast30265.access$4900(podcast);
        podcast.showDialog(2);
	}

}
