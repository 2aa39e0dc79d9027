package com.mivorio.dev381207.app648057;

/**
 * Implementation of {@link TrackInfoListener} that displays track info
 * when it is retrieved.
 */
final class TrackInfoLoadedHandler implements TrackInfoListener {
	private final Podcast24291 owner;
	/** audio item corresponding to the track being played */
	private final AudioItem item;

	/**
	 * Creates an instance of this object for a particular item.
	 * @param podcast24291 owning activity
	 * @param audioItem the item for which track info is being retrieved.
	 */
	TrackInfoLoadedHandler(final Podcast24291 podcast24291, final AudioItem audioItem) {
		this.owner = podcast24291;
		this.item = audioItem;
	}

	/**
	 * Title and description always come from the item. A null trackInfo blanks artist, album and
	 * year so values from the previous track do not show.
	 */
	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.resetTrackInfoState();
		this.owner.trackTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackYear = trackInfo.year;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		// Prepared only after every field is filled, then the dialog is shown.
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
