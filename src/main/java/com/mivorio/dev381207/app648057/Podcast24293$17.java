package com.mivorio.dev381207.app648057;

final class Podcast24293$17
  implements Runnable
{
  final Podcast24293 podcast;
  final AudioItem item;

  Podcast24293$17(Podcast24293 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Same fields as in the track info listener, with artist, album and year unavailable. Here
    // access$4900 runs before the fields are set.
    this.podcast.removeDialog(3);
    Podcast24293.access$4700(this.podcast);
    Podcast24293.access$4900(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    Podcast24293.access$4500(this.podcast);
    this.podcast.trackInfoShowing = true;
    this.podcast.showDialog(2);
  }
}
