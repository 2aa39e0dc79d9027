package com.mivorio.dev381207.app648057;

/**
 * Result listener tied to one audio item. Results are forwarded to the activity along with that
 * item.
 */
final class Podcast24290$15 implements ItemCallbacks.ResultListener
{
    final Podcast24290             activity;
    final AudioItem                item;

    Podcast24290$15(Podcast24290 parent, AudioItem audioitem)
    {
        activity = parent;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        Podcast24290.access$2700(activity, item, trackresult);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only the error codes -3 and -1 keep the returned text.
        switch (errorCode)
        {
        case -3:
        case -1:
            // Any other code leaves the stored text unchanged.
            activity.lastBadHtml = html;
            break;
        }
    }
}
