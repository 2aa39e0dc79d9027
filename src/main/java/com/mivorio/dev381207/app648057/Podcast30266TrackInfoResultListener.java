/*
 * Tied to one Podcast30266 and one AudioItem. A stream info result goes to podcast.showTrackInfo
 * with that item, and onError may record the url.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30266TrackInfoResultListener implements StreamInfoDownloader.DownloadListener {
	Podcast30266TrackInfoResultListener(Podcast30266 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo result) {
		this.podcast.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 keep the url in lastBadHtml. Other failures are
		// dropped.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		this.podcast.lastBadHtml = url;
	}

	final Podcast30266 podcast;
	final AudioItem item;
}
