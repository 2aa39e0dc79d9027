/*
 * Download listener for one item on a Podcast30501 screen. It forwards results and records the url
 * for some errors.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30501TrackInfoResultListener implements StreamInfoDownloader.DownloadListener {
	final Podcast30501 podcast;
	final AudioItem item;

	Podcast30501TrackInfoResultListener(Podcast30501 activity, AudioItem audioItem) {
		super();
		podcast = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamInfo result) {
		// Passes the item along so showTrackInfo can match the result to its row.
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the url in lastBadHtml. Other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			// Each qualifying error overwrites the stored url.
			podcast.lastBadHtml = url;
			break;
		}
	}
}
