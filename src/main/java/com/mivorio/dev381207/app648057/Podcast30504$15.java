package com.mivorio.dev381207.app648057;

/**
 * Forwards metadata to the podcast and keeps the failing HTML for selected error codes.
 */
final class Podcast30504$15 implements MetadataTask.DownloadListener {
	final AudioItem audioItem;
	final Podcast30504 podcast;

	Podcast30504$15(Podcast30504 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadataReceived(StreamInfo streamInfo) {
		Podcast30504.access$2700(podcast, audioItem, streamInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 store the HTML in lastBadHtml; every other code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				podcast.lastBadHtml = html;
				break;
		}
	}
}
