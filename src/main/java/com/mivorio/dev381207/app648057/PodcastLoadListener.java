/*
 * Relays a download's outcome for one track to its Podcast30506 owner, pairing each result with
 * the item stored at construction.
 */
package com.mivorio.dev381207.app648057;

final class PodcastLoadListener implements StreamInfoDownloader.DownloadListener {
    final Podcast30506 outer;
    final AudioItem item;

    PodcastLoadListener(Podcast30506 podcast, AudioItem audioitem) {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo trackresult) {
        outer.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message in lastBadHtml; any other code is ignored.
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
}
