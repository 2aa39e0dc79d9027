package com.mivorio.dev381207.app648057;

/**
 * Fills the now playing info from the track info found for an item and shows it.
 * 
 */
final class Podcast24286TrackInfoListener implements TrackInfoListener {
	
	private final Podcast24286 podcast;
	private final AudioItem item;
	
	/**
	 * Constructor
	 * @param owner	Outer class
	 * @param i Item the track info belongs to
	 */
	Podcast24286TrackInfoListener(Podcast24286 owner, final AudioItem i) {
		podcast = owner;
		item = i;
	}

	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown, so both are never open together.
		podcast.removeDialog(3); // track info dialog
		podcast.updateProgress();
		podcast.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		
		// Cleared on every call, so no Shoutcast value from an earlier item is shown.
		podcast.trackInfoShoutcast = "";		
		podcast.trackInfoDescription = item.description;		
		podcast.updateTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.prepareNowPlayingInfo();
		podcast.showDialog(2); // now playing info dialog
	}

}
