/*
 * Download listener for one item on a Podcast30273 screen. A result goes straight to the owner's
 * showTrackInfo together with the item; an error can only record a url.
 */
package com.mivorio.dev381207.app648057;

/**
 * Passes the track info lookup result back to the owner for display.
 */
final class Podcast30273TrackInfoResult implements StreamInfoDownloader.DownloadListener {
    final Podcast30273 owner;
    final AudioItem item;

    Podcast30273TrackInfoResult(Podcast30273 podcast, AudioItem audioitem) {
        owner = podcast;
        item = audioitem;
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only these two codes keep the url in lastBadHtml. Other errors are dropped
        // here.
        if (statusCode == -3 || statusCode == -1) {
            // A later error with either code overwrites this value, so only the most recent such
            // url is kept.
            owner.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(StreamInfo trackResult) {
        // Set up the track info dialog and show it
        owner.showTrackInfo(item, trackResult);
    }
}
