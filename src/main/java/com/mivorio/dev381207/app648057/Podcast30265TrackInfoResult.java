/*
 * Tied to one Podcast30265 and one AudioItem. A finished stream info download goes to
 * podcast.showTrackInfo with that item, and a failure can leave its url in lastBadHtml.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30265TrackInfoResult implements StreamInfoDownloader.DownloadListener {
	final Podcast30265 podcast;
	final AudioItem item;

	Podcast30265TrackInfoResult(Podcast30265 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		podcast.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String url, int statusCode) {
        // Only codes -3 and -1 keep the url on the podcast; other codes are ignored.
        switch (statusCode) {
            case -3:
            case -1:
                podcast.lastBadHtml = url;
                break;
        }
	}

}
