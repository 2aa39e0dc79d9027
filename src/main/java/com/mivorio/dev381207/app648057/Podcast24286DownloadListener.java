package com.mivorio.dev381207.app648057;

/**
 * Receives stream info and cookie info found while resolving an item's stream.
 * 
 */
final class Podcast24286DownloadListener implements StreamResolver.DownloadListener {
	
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
	public final void onCookieInfoFound(final String cookieval, final int redirectType) {
		// only the redirect types -3 and -1 carry cookie info to keep
		if (redirectType == -3 || redirectType == -1) {
			// Other redirect types leave any cookie value already on the podcast unchanged.
			podcast.cookieInfo = cookieval;
		}		
	}


	@Override
	public final void onStreamInfoFound(final StreamInfo infoGroup) {
		// The item is passed along so the podcast knows which item the stream belongs to.
		podcast.handleStreamInfo(item, infoGroup);
	}


}
