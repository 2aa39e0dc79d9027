package com.mivorio.dev381207.app648057;

/**
 * Passes fetched stream info for the captured audio item back to the Podcast30507 instance.
 */
final class Podcast30507TrackInfoResult implements StreamInfoDownloader.DownloadListener {

	final AudioItem val$audioItem;

	Podcast30507TrackInfoResult(Podcast30507 podcast30507, AudioItem audioitem) {
		padcastInstance = podcast30507;
		val$audioItem = audioitem;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		padcastInstance.applyTrackInfo(val$audioItem, streamInfo);
	}

	@Override
	public final void onError(String error, int errorCode) {
		// Only error codes -3 and -1 keep the error text in lastBadHtml. All other codes are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			padcastInstance.lastBadHtml = error;
		}
	}

	final Podcast30507 padcastInstance;
}
