/*
 * Opens dialog 2 on Podcast30268 for one item with no fetched metadata, working through the
 * activity's static helpers rather than instance methods.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30268TrackInfoRunnable
  implements Runnable
{
  final Podcast30268 podcast;
  final AudioItem item;

  Podcast30268TrackInfoRunnable(Podcast30268 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fills the track info from the item alone, with every metadata field blank.
    this.podcast.removeDialog(3);
    Podcast30268.resetTrackInfo(this.podcast);
    // Runs before the fields are filled. Podcast30268TrackInfoListener calls it after setting
    // showingTrackInfo instead; both finish before showDialog(2).
    Podcast30268.stopTrackInfoPlayback(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    // The view is refreshed after all fields are filled and before dialog 2 is shown.
    Podcast30268.refreshTrackInfoView(this.podcast);
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
