package com.mivorio.dev381207.app648057;

final class Podcast30272TrackInfoResult implements StreamInfoDownloader.DownloadListener {
    final Podcast30272 this$0;
    final AudioItem val$item;

    Podcast30272TrackInfoResult(Podcast30272 podcast30272, AudioItem audioItem) {
        this.this$0 = podcast30272;
        this.val$item = audioItem;
    }

    @Override
    public final void onError(String str, int statusCode) {
        // Only status codes -3 and -1 keep the returned text in lastBadHtml. Other codes are
        // ignored.
        if (statusCode == -3 || statusCode == -1) {
            this.this$0.lastBadHtml = str;
        }
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        // Hands the item and its stream info to the outer instance.
        this.this$0.showTrackInfo(this.val$item, streamInfo);
    }
}
