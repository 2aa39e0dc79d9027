/*
 * Handles the outcome for one Podcast30270 item. Unlike the other screens, onResult hands the item
 * and StreamInfo to podcast.startPlayer rather than showTrackInfo.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30270TrackInfoResultListener implements StreamInfoDownloader.DownloadListener {
    final Podcast30270 podcast;
    final AudioItem item;

    Podcast30270TrackInfoResultListener(final Podcast30270 podcast, final AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }
    
    @Override
    public final void onResult(StreamInfo si) {
        this.podcast.startPlayer(this.item, si);
    }
    
    @Override
    public final void onError(String url, int status) {
        // Only statuses -3 and -1 keep the url. All other errors are dropped without
        // storing anything.
        if (status != -3 && status != -1) {
            return;
        }
        // Overwrites any earlier url, so lastBadHtml holds the latest -3 or -1 failure seen here.
        this.podcast.lastBadHtml = url;
    }
}
