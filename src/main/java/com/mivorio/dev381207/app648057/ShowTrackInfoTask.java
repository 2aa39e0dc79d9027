package com.mivorio.dev381207.app648057;

/**
 * Task that runs on the UI thread to show track info made only of the
 * item's title and description.
 */
final class ShowTrackInfoTask implements Runnable {
	private final Podcast24291 owner;
	/**
	 * audio item corresponding to the track being played
	 */
	private final AudioItem item;

	ShowTrackInfoTask(final Podcast24291 podcast24291, final AudioItem item) {
		this.owner = podcast24291;
		this.item = item;
	}


	@Override
	public void run() {
		this.owner.removeDialog(3);
		this.owner.resetTrackInfoState();
		this.owner.prepareTrackInfoDialog();
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
