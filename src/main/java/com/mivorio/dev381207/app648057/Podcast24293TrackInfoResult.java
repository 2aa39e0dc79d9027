/*
 * Download listener for Podcast24293. It forwards a result with its item to showTrackInfoDialog
 * and records the url for two error codes.
 */
package com.mivorio.dev381207.app648057;

final class Podcast24293TrackInfoResult
  implements StreamInfoDownloader.DownloadListener
{
  final Podcast24293 podcast;
  final AudioItem item;

  Podcast24293TrackInfoResult(Podcast24293 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onResult(StreamInfo streamInfo)
  {
    // On this screen the entry point is showTrackInfoDialog.
    this.podcast.showTrackInfoDialog(this.item, streamInfo);
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // Only error codes -1 and -3 keep the url. Other codes are ignored.
    if ((errorCode == -1) || (errorCode == -3))
    {
      this.podcast.lastBadHtml = url;
      return;
    }
  }
}
