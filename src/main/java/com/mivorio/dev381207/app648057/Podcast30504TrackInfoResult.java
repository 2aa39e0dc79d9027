/*
 * Download listener for one item on a Podcast30504 screen.
 */
package com.mivorio.dev381207.app648057;

/**
 * Forwards metadata to the podcast and keeps the failing url for selected error codes.
 */
final class Podcast30504TrackInfoResult implements StreamInfoDownloader.DownloadListener {
	final AudioItem audioItem;
	final Podcast30504 podcast;

	Podcast30504TrackInfoResult(Podcast30504 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		// The item is passed along so showTrackInfo can place the result for the row that asked.
		podcast.showTrackInfo(audioItem, streamInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 store the url in lastBad7Html; every other code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				// Each qualifying error overwrites lastBad7Html, so only the latest url remains.
				podcast.lastBad7Html = url;
				break;
		}
	}
}
