/*
 * Handles the outcome for one Podcast30267 item. A result is shown through outer.showTrackInfo. An
 * error with code -3 or -1 stores its url in outer.lastError, which getLastBadHtml returns.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30267TrackInfoResultListener implements StreamInfoDownloader.DownloadListener {
    final Podcast30267 outer;
    final AudioItem item;

    Podcast30267TrackInfoResultListener(Podcast30267 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result) {
        // Passes the item captured at construction, so each download is reported against its own
        // item.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes record the url
        switch (code) {
        case -3:
        case -1:
            break;

        default:
            // Any other code returns here and leaves lastError unchanged.
            return;
        }
        outer.lastError = url;
    }
}
