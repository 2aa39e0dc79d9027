/*
 * TrackInfoListener that fills a Podcast30505 screen's six track info fields from one item and an
 * optional TrackInfo, then opens dialog 2.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30505TrackInfoLoadListener implements TrackInfoListener
{
	final Podcast30505 podcast;
	final AudioItem item;
	
	Podcast30505TrackInfoLoadListener(final Podcast30505 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is the progress dialog.
		podcast.removeDialog(3);
		
		// Earlier info is cleared before the new title is written.
		podcast.clearTrackInfo();
		podcast.trackInfoTitle = item.title;
		
		// A null result blanks artist, album and year rather than keeping earlier values.
		if (trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		
		// Shoutcast is blanked even when trackInfo is present.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		
		podcast.updateTrackInfoMenu();
		
		// The flag is set before the dialog is shown, and the menu is updated first.
		podcast.showingTrackInfo = true;
		
		// On this path resetTrackInfoDialog runs after the flag, just before dialog 2. The show
		// runnable runs it before filling the fields.
		podcast.resetTrackInfoDialog();
		
		// Dialog 2 is the track info dialog.
		podcast.showDialog(2);
	}
}
