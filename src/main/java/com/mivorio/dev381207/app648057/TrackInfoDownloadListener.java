package com.mivorio.dev381207.app648057;

final class TrackInfoDownloadListener implements StreamInfoDownloader.DownloadListener {
    final Podcast24294 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Podcast24294 podcast24294,
            AudioItem audioItem) {
        owner = podcast24294;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url in lastErrorHtml. Every other code leaves it
        // unchanged.
        switch (code) {
        case -3:
        case -1:
            owner.lastErrorHtml = url;
            break;
        default:
            // totally unexpected error - ignore it
        }
    }
}
