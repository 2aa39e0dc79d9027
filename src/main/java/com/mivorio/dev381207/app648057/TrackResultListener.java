package com.mivorio.dev381207.app648057;

/**
 * Implementation of {@link StreamInfoDownloader.DownloadListener} that passes
 * retrieved track information to the activity and keeps the url of failed
 * responses.
 */
final class TrackResultListener implements StreamInfoDownloader.DownloadListener {

	private final Podcast24291 owner;

	/**
	 * audio item corresponding to the track being played
	 */
	private final AudioItem item;

	/**
	 * Keeps the owning activity and the item whose track info is being fetched.
	 */
	TrackResultListener(final Podcast24291 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(final StreamInfo theResult) {
		owner.showTrackInfo(this.item, theResult);
	}

	@Override
	public void onError(final String url, final int responseCode ) {
		// Only codes -3 and -1 store the url on the owner; responses with any other code are
		// dropped.
		if ((responseCode == -3) || (responseCode == -1)) {
			this.owner.lastBadHtml = url;
		}
	}
}
