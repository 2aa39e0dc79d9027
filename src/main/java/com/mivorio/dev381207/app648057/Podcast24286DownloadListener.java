package com.mivorio.dev381207.app648057;

/**
 * Receives the stream info found for an item's live stream, or the error of its status page.
 * 
 */
final class Podcast24286DownloadListener implements StreamInfoDownloader.DownloadListener {
	
	private final Podcast24286 podcast;
	private final AudioItem item;
	
	/**
	 * Constructor
	 * @param owner Parent parameter
	 * @param i Item whose stream is resolved
	 */
	Podcast24286DownloadListener(final Podcast24286 owner, final AudioItem i) {
		podcast = owner;
		item = i;
	}

	@Override
	public final void onError(final String url, final int code) {
		// only the codes -3 and -1 mark the stream URL as having no usable status page
		if (code == -3 || code == -1) {
			// Other codes leave the podcast's last bad URL unchanged, so the URL may be tried again.
			podcast.lastBadHtml = url;
		}		
	}


	@Override
	public final void onResult(final StreamInfo infoGroup) {
		// The item is passed along so the podcast knows which item the stream belongs to.
		podcast.showTrackInfo(item, infoGroup);
	}


}
