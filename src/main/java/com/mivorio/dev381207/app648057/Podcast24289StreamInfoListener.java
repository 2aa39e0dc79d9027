/*
 * Binds one AudioItem to a Podcast24289 lookup, so that its success or failure reaches the
 * activity that started it.
 */
package com.mivorio.dev381207.app648057;

/**
 * Passes each lookup result to the activity together with the item it was requested for.
 */
final class Podcast24289StreamInfoListener implements StreamInfoDownloader.DownloadListener {

    final Podcast24289 podcast;
    final AudioItem item;

    @Override
    public final void onResult(StreamInfo trackresult)
    {
        // The result is passed on as received, and showTrackInfo decides what is displayed.
        podcast.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only these two codes keep the url on the activity; others are ignored.
        if (errorCode == -3 || errorCode == -1)
            podcast.lastBadHtml = url;
    }

    /**
     * Both references are final, so a listener always reports for the same item and activity.
     */
    Podcast24289StreamInfoListener(Podcast24289 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        item = audioitem;
    }
}
