/*
 * Download listener for Podcast24292. Successful results go to showTrackInfo with the bound item,
 * and two error codes store the failing url.
 */
package com.mivorio.dev381207.app648057;

/**
 * Fetch callback tied to one item. Results are handed to Podcast24292 together with that item.
 */
final class Podcast24292StreamInfoListener implements StreamInfoDownloader.DownloadListener {
    final AudioItem item;
    final Podcast24292 podcast;

    Podcast24292StreamInfoListener(Podcast24292 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo trackResult) {
        // The captured item travels with the result, so the activity can tell which track it
        // belongs to.
        this.podcast.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String url, int code) {
        // For codes -3 and -1 the url is kept in lastBadHtml. All other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                this.podcast.lastBadHtml = url;
                return;
            // Other codes return without touching the activity.
            default:
                return;
        }
    }
}
