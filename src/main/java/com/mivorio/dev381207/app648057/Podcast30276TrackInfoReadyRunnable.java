/*
 * Runnable that closes dialog 3 on a Podcast30276 screen and opens the track info dialog without
 * any looked-up details.
 */
package com.mivorio.dev381207.app648057;

/**
 * Shows dialog 2 with only item's title and description. Artist, album, year and shoutcast are
 * always blank, unlike Podcast30276TrackInfoLoadedListener.
 */
final class Podcast30276TrackInfoReadyRunnable implements Runnable
{
	final Podcast30276 podcast;
	final AudioItem item;

	Podcast30276TrackInfoReadyRunnable(Podcast30276 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.removeProgressDialog();
		// Here createShoutcastTitleListener runs before any field is set, which is the opposite
		// order to the loaded listener.
		podcast.createShoutcastTitleListener();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// retainObjects follows all six assignments and comes before the flag and the dialog.
		podcast.retainObjects();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
