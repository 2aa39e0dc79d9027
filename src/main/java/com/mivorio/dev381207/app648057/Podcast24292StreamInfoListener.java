package com.mivorio.dev381207.app648057;

/**
 * Fetch callback tied to one item. Results are handed to Podcast24292 together with that item.
 */
final class Podcast24292StreamInfoListener implements StreamInfoDownloader.DownloadListener {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Podcast24292 this$0;

    Podcast24292StreamInfoListener(Podcast24292 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        val$item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo trackResult) {
        this.this$0.showTrackInfo(val$item, trackResult);
    }

    @Override
    public final void onError(String s, int code) {
        // For codes -3 and -1 the message is kept in lastBadHtml. All other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = s;
                return;
            default:
                return;
        }
    }
}
