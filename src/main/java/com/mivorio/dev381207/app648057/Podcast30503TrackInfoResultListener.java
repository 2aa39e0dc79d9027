/*
 * Download listener for one item on a Podcast30503 screen. Results go to showTrackInfo with the
 * item.
 */
package com.mivorio.dev381207.app648057;

/**
 * Listener that passes stream info to the activity and remembers the url on errors
 */
final class Podcast30503TrackInfoResultListener implements StreamInfoDownloader.DownloadListener {
	final Podcast30503 podcast;
	final AudioItem item;

	Podcast30503TrackInfoResultListener(Podcast30503 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		// The item travels with the StreamInfo so the result is shown for the row that asked.
		this.podcast.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 store the url; every other code is ignored here.
		if ((code == -3) || (code == -1)) {
			// The url is kept in lastHtmlStatus, and each qualifying error overwrites it.
			this.podcast.lastHtmlStatus = url;
		}
	}
}
