/*
 * Handles track info for one Podcast30268 item. Unlike the other screens, it calls static
 * Podcast30268 helpers, passing the activity, to reset the fields, refresh the view and call
 * stopTrackInfoPlayback. It sets the title, description and any fetched artist, album and year
 * before opening dialog 2.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30268TrackInfoListener
  implements TrackInfoListener
{
  final Podcast30268 podcast;
  final AudioItem item;

  Podcast30268TrackInfoListener(Podcast30268 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is closed before dialog 2 is shown.
    this.podcast.removeDialog(3);
    Podcast30268.resetTrackInfo(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;
    // With no metadata, the fields get empty strings rather than null.
    if (trackInfo != null)
    {
      this.podcast.trackInfoArtist = trackInfo.artist;
      this.podcast.trackInfoAlbum = trackInfo.album;
      this.podcast.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    // Cleared on both branches, whether or not a TrackInfo arrived.
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    // The view is refreshed only after every field is set. The shown item is forgotten before dialog 2 opens.
    Podcast30268.refreshTrackInfoView(this.podcast);
    this.podcast.showingTrackInfo = true;
    // Runs after showingTrackInfo is set here. Podcast30268TrackInfoRunnable calls it before any
    // field is written.
    Podcast30268.stopTrackInfoPlayback(this.podcast);
    this.podcast.showDialog(2);
  }
}
