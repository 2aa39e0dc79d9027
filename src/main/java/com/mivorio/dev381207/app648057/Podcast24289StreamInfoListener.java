package com.mivorio.dev381207.app648057;

/**
 * Passes each lookup result to the activity together with the item it was requested for.
 */
final class Podcast24289StreamInfoListener implements StreamInfoDownloader.DownloadListener {

    final Podcast24289 this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(StreamInfo trackresult)
    {
        this$0.showTrackInfo(val$item, trackresult);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only these two codes keep the returned html on the activity; others are ignored.
        if (errorCode == -3 || errorCode == -1)
            this$0.lastBadHtml = html;
    }

    Podcast24289StreamInfoListener(Podcast24289 podcast, AudioItem audioitem)
    {
        this$0 = podcast;
        val$item = audioitem;
    }
}
