package com.mivorio.dev381207.app648057;

/**
 * Listener that passes stream info to the activity and remembers the status message on errors
 */
final class Podcast30503$15 implements MetadataTask.DownloadListener {
	final Podcast30503 podcast;
	final AudioItem item;

	Podcast30503$15(Podcast30503 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(StreamInfo streamInfo) {
		Podcast30503.access$2700(this.podcast, this.item, streamInfo);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 store the message; every other code is ignored here.
		if ((code == -3) || (code == -1)) {
			this.podcast.lastHtmlStatus = message;
		}
	}
}
