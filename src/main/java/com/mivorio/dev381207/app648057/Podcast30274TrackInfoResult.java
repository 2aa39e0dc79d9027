/*
 * Download listener tying one item to its Podcast30274 screen. Results are handed to showTrackInfo
 * with the item, and some errors record the failing url.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30274TrackInfoResult implements StreamInfoDownloader.DownloadListener
{
   final Podcast30274 podcast;
   final AudioItem item;

   Podcast30274TrackInfoResult(Podcast30274 podcast, AudioItem audioitem)
   {
      this.podcast = podcast;
      item = audioitem;
   }

   @Override
   public final void onResult(StreamInfo trackresult)
   {
      // The item is passed along so the screen shows the result for the row that asked.
      podcast.showTrackInfo(item, trackresult);
   }

   @Override
   public final void onError(String url, int code)
   {
      // Only error codes -3 and -1 store the url; every other code is ignored.
      if (code != -3 && code != -1) return;
      // Each qualifying error overwrites lastInfoHtml, so only the latest url remains.
      podcast.lastInfoHtml = url;
   }
}
