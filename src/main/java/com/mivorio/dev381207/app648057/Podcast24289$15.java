package com.mivorio.dev381207.app648057;

/**
 * Passes each lookup result to the activity together with the item it was requested for.
 */
final class Podcast24289$15 implements TrackLookup.ResultListener {

    final Podcast24289 this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(TrackResult trackresult)
    {
        Podcast24289.access$2700(this$0, val$item, trackresult);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only these two codes keep the returned html on the activity; others are ignored.
        if (errorCode == -3 || errorCode == -1)
            this$0.lastBadHtml = html;
    }

    Podcast24289$15(Podcast24289 podcast, AudioItem audioitem)
    {
        this$0 = podcast;
        val$item = audioitem;
    }
}
