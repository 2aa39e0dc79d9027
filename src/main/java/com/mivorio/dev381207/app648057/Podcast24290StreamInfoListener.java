/*
 * Connects a Podcast24290 stream info download to the item it was started for, and records some
 * failing urls in the activity's mLastBadHtml.
 */
package com.mivorio.dev381207.app648057;

/**
 * Result listener tied to one audio item. Results are forwarded to the activity along with that
 * item.
 */
final class Podcast24290StreamInfoListener implements StreamInfoDownloader.DownloadListener
{
    final Podcast24290             activity;
    final AudioItem                item;

    /**
     * Both fields are final, so each listener reports for exactly one item.
     */
    Podcast24290StreamInfoListener(Podcast24290 parent, AudioItem audioitem)
    {
        activity = parent;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo trackresult)
    {
        // The result is passed on as received, and showTrackInfo decides what is displayed.
        activity.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only the error codes -3 and -1 keep the url.
        switch (errorCode)
        {
        case -3:
        case -1:
            // Any other code leaves the stored text unchanged.
            activity.mLastBadHtml = url;
            break;
        }
    }
}
