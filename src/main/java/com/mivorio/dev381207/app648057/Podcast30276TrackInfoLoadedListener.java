/*
 * TrackInfoListener that turns one item's finished lookup into the track info fields of a
 * Podcast30276 screen and opens dialog 2.
 */
package com.mivorio.dev381207.app648057;

/**
 * Fills podcast's track info from trackInfo, blanking artist, album and year when it is null.
 * retainObjects runs after the fields are set and before dialog 2 is shown.
 */
final class Podcast30276TrackInfoLoadedListener implements TrackInfoListener
{
	final Podcast30276 podcast;
	final AudioItem item;

	Podcast30276TrackInfoLoadedListener(Podcast30276 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		podcast.removeDialog(3);
		// removeProgressDialog runs right after dialog 3 is removed and before any field is set.
		podcast.removeProgressDialog();
		podcast.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			{
				podcast.trackInfoArtist = trackInfo.artist;
				podcast.trackInfoAlbum = trackInfo.album;
				podcast.trackInfoYear = trackInfo.year;
			}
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
		podcast.retainObjects();
		podcast.showingTrackInfo = true;
		// On this path createShoutcastTitleListener runs after the flag is set, just before dialog
		// 2. Podcast30276TrackInfoReadyRunnable calls it before filling the fields.
		podcast.createShoutcastTitleListener();
		podcast.showDialog(2);
	}
}
