/*
 * Runnable that closes dialog 3 on a Podcast30505 screen and opens dialog 2 without any looked-up
 * details.
 */
package com.mivorio.dev381207.app648057;

/**
 * Shows only title and description for an item, with artist, album, year and shoutcast blanked.
 */
final class Podcast30505ShowTrackInfoRunnable implements Runnable
{
	final Podcast30505 podcast;
	final AudioItem item;
	
	Podcast30505ShowTrackInfoRunnable(final Podcast30505 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is the progress dialog.
		podcast.removeDialog(3);
		
		// clearTrackInfo and resetTrackInfoDialog both run before any field is set. In
		// Podcast30505TrackInfoLoadListener, resetTrackInfoDialog runs only after the flag is set.
		podcast.clearTrackInfo();
		podcast.resetTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		
		// updateTrackInfoMenu follows all six assignments and comes before the flag.
		podcast.updateTrackInfoMenu();
		
		podcast.showingTrackInfo = true;
		
		// Dialog 2 is the track info dialog.
		podcast.showDialog(2);
	}
}
