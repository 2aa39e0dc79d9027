/*
 * Download listener for one item on a Podcast30275 screen. onResult hands the StreamInfo and the
 * item to showTrackInfo; onError can only record a url.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30275TrackInfoResultListener implements StreamInfoDownloader.DownloadListener {
    final Podcast30275 podcast;
    final AudioItem item;

    Podcast30275TrackInfoResultListener(Podcast30275 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        this.podcast.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only codes -3 and -1 record the URL in lastBadHtml. Other codes are ignored.
        switch (responseCode) {
            case -3:
            case -1:
                // Overwrites any url kept from an earlier qualifying error.
                this.podcast.lastBadHtml = url;
                break;
        }
    }
}
