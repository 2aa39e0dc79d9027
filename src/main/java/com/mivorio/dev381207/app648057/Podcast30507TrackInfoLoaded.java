/*
 * Receives a file's tags for one audio item captured at construction and hands them to the podcast
 * instance's track info fields. Title and description come from the item, artist, album and year
 * from the tags, and the stream status stays blank. The listener then refreshes the track view,
 * marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30507TrackInfoLoaded implements TrackInfoListener {

	final AudioItem item;

	Podcast30507TrackInfoLoaded(Podcast30507 podcast30507, AudioItem audioitem) {
		podcastInstance = podcast30507;
		item = audioitem;
	}

	/**
	 * Title and description always come from the audio item. Artist, album and year come from
	 * trackInfo and become empty strings when it is null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first, and dialog 2 is shown only after the fields are refreshed and
		// the state is saved.
		podcastInstance.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
		podcastInstance.clearTrackInfo();
		podcastInstance.trackInfoTitle = item.title;
		if (trackInfo != null) {
			podcastInstance.trackInfoArtist = trackInfo.artist;
			podcastInstance.trackInfoAlbum = trackInfo.album;
			podcastInstance.trackInfoYear = trackInfo.year;
		} else {
			podcastInstance.trackInfoArtist = "";
			podcastInstance.trackInfoAlbum = "";
			podcastInstance.trackInfoYear = "";
		}
		// A file has no stream status, so this section stays empty and the dialog hides it.
		podcastInstance.trackInfoShoutcast = "";
		podcastInstance.trackInfoDescription = item.description;
		podcastInstance.refreshTrackView();
		podcastInstance.showingTrackInfo = true;
		podcastInstance.savePlaylistState();
		podcastInstance.showDialog(PodcastListScreen.DIALOG_TRACK_INFO);
	}

	final Podcast30507 podcastInstance;
}
