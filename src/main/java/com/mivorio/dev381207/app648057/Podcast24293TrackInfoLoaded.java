/*
 * Lookup callback for one item on Podcast24293. It closes dialog 3, fills the six track info
 * fields, resets the scroll and opens dialog 2.
 */
package com.mivorio.dev381207.app648057;

final class Podcast24293TrackInfoLoaded
  implements TrackInfoListener
{
  final Podcast24293 podcast;
  final AudioItem item;

  Podcast24293TrackInfoLoaded(Podcast24293 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.podcast.removeDialog(3);
    // Runs before the fields are filled, so the new values are written after it.
    this.podcast.clearTrackInfoRequest();
    this.podcast.trackInfoTitle = this.item.title;
    // Without track info the fields are blanked, so values from an earlier track are not shown.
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
    // Always cleared for this item.
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    // Called only once all six fields are written.
    this.podcast.resetTrackInfoScroll();
    // The flag is set before showDialog(2).
    this.podcast.trackInfoShowing = true;
    this.podcast.showDialog(2);
  }
}
