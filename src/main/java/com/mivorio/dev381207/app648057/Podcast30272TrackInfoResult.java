/*
 * Tied to one Podcast30272 and one AudioItem. onResult hands the StreamInfo to
 * podcast.showTrackInfo with that item, and onError may record the url.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30272TrackInfoResult implements StreamInfoDownloader.DownloadListener {
    final Podcast30272 podcast;
    final AudioItem item;

    Podcast30272TrackInfoResult(Podcast30272 podcast30272, AudioItem audioItem) {
        this.podcast = podcast30272;
        this.item = audioItem;
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only status codes -3 and -1 keep the url in lastBadHtml. Other codes are
        // ignored.
        if (statusCode == -3 || statusCode == -1) {
            // A later -3 or -1 error replaces any url stored before.
            this.podcast.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        // Hands the item and its stream info to the outer instance.
        this.podcast.showTrackInfo(this.item, streamInfo);
    }
}
