/*
 * Connects StreamInfoDownloader callbacks for one item to its Podcast30505 screen.
 */
package com.mivorio.dev381207.app648057;

/**
 * Forwards one item's lookup result to the screen; errors only record the url.
 */
final class Podcast30505TrackResultListener implements StreamInfoDownloader.DownloadListener
{
	final Podcast30505 podcast;
	final AudioItem item;
	
	Podcast30505TrackResultListener(final Podcast30505 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onResult(final StreamInfo trackResult)
	{
		// The item travels with the result so the screen shows it for the right row.
		podcast.showTrackInfo(item, trackResult);
	}
	
	@Override
	public final void onError(final String url, final int errorCode)
	{
		// Only error codes -3 and -1 keep the url.
		if (errorCode == -3 || errorCode == -1)
		{
			// Each qualifying error overwrites lastBadHtml, so only the most recent url is kept.
			podcast.lastBadHtml = url;
		}
	}
}
