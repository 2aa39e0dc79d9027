/*
 * Tied to one Podcast30268 and one AudioItem. Results go to the static Podcast30268.showTrackInfo,
 * and onError may record the url on the activity.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30268TrackInfoResultListener
  implements StreamInfoDownloader.DownloadListener
{
  final Podcast30268 podcast;
  final AudioItem item;

  Podcast30268TrackInfoResultListener(Podcast30268 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onResult(StreamInfo result)
  {
    // Passes the result on to the activity together with the item this listener was created for.
    Podcast30268.showTrackInfo(this.podcast, this.item, result);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only error codes -3 and -1 keep the url; all other codes are ignored.
    if (errorCode != -3 && errorCode != -1)
    {
      // Returns with lastBadHtml untouched, so an earlier url stays in place.
      return;
    }
    this.podcast.lastBadHtml = url;
  }
}
