/*
 * Bound to one Podcast30271 and one AudioItem. Download results go on to the activity, and some
 * errors leave their url in lastBadHtml.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30271TrackInfoResult
    implements StreamInfoDownloader.DownloadListener
{

    Podcast30271TrackInfoResult(Podcast30271 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo itemresult)
    {
        // Passes the fetched result to Podcast30271.showTrackInfo for the captured item.
        podcast.showTrackInfo(item, itemresult);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the url in lastBadHtml. All other errors are dropped.
        switch(code)
        {
        // Listing default first does not change matching: -3 and -1 still reach their own labels,
        // and every other code returns without touching lastBadHtml.
        default :
            return;

        case -3: 
        case -1: 
            podcast.lastBadHtml = url;
            break;
        }
    }

    private final Podcast30271 podcast;
    private final AudioItem item;
}
