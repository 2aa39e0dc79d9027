/*
 * Shows track info dialog 2 on Podcast24293 for one item when no lookup data is available.
 */
package com.mivorio.dev381207.app648057;

final class Podcast24293ShowTrackInfo
  implements Runnable
{
  final Podcast24293 podcast;
  final AudioItem item;

  Podcast24293ShowTrackInfo(Podcast24293 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Same fields as in the track info listener, with artist, album and year unavailable.
    this.podcast.removeDialog(3);
    // On this screen the step is named clearTrackInfoRequest, and it runs before any field is
    // written.
    this.podcast.clearTrackInfoRequest();
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    // Runs after all six fields are written and before the flag and the dialog.
    this.podcast.resetTrackInfoScroll();
    // The flag is already true when showDialog(2) runs.
    this.podcast.trackInfoShowing = true;
    this.podcast.showDialog(2);
  }
}
