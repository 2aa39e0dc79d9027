/*
 * Download callback bound to one item. Results go to showTrackInfo together with that item, and
 * some errors record the failing url on the activity.
 */
package com.mivorio.dev381207.app648057;

/**
 * Metadata listener for a single track of podcast.
 */
final class Podcast24288TrackInfoResultListener implements StreamInfoDownloader.DownloadListener {
    final Podcast24288 podcast;
    final AudioItem item;

    Podcast24288TrackInfoResultListener(Podcast24288 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo info) {
        // The item captured at construction goes along with the result, so the activity knows
        // which track it belongs to.
        this.podcast.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url in lastBadHtml; other codes are ignored.
        switch(code) {
            case -3:
            case -1:
                this.podcast.lastBadHtml = url;
                break;
            // Every other code does nothing.
            default:
        }
    }
}
