package com.mivorio.dev381207.app648057;

final class Podcast30266TrackInfoResultListener implements StreamInfoDownloader.DownloadListener {
	Podcast30266TrackInfoResultListener(Podcast30266 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo result) {
		this.this$0.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String response, int errorCode) {
		// Only error codes -3 and -1 keep the response body in lastBadHtml. Other failures are
		// dropped.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		this.this$0.lastBadHtml = response;
	}

	final Podcast30266 this$0;
	final AudioItem item;
}
