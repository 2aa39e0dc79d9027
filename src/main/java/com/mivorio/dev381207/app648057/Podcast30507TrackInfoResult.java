/*
 * Listens for one live stream's status download and passes a result to applyTrackInfo with the
 * captured item. Some error codes store the failed url in lastBadHtml, which the screen checks
 * before fetching that stream again.
 */
package com.mivorio.dev381207.app648057;

/**
 * Passes fetched stream info for the captured audio item back to the Podcast30507 instance.
 */
final class Podcast30507TrackInfoResult implements StreamInfoDownloader.DownloadListener {

	final AudioItem item;

	Podcast30507TrackInfoResult(Podcast30507 podcast30507, AudioItem audioitem) {
		podcast = podcast30507;
		item = audioitem;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		podcast.applyTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 keep the url in lastBadHtml. All other codes are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			podcast.lastBadHtml = url;
		}
	}

	final Podcast30507 podcast;
}
