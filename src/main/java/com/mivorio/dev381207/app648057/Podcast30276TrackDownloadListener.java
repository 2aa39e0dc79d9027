/*
 * Bridges StreamInfoDownloader callbacks for a single item to its Podcast30276 screen.
 */
package com.mivorio.dev381207.app648057;

/**
 * Passes a downloaded StreamInfo for item to podcast. Errors only record the url and
 * show nothing.
 */
final class Podcast30276TrackDownloadListener implements StreamInfoDownloader.DownloadListener
{

	final Podcast30276 podcast;
	final AudioItem item;

	Podcast30276TrackDownloadListener(Podcast30276 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo)
	{
		// The item travels with the result so the screen knows which row it belongs to.
		podcast.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String url, int code)
	{
		// only these error codes keep the url
		switch (code)
		{
		case -3:
		case -1:
			// Codes -3 and -1 both reach this store. Each one overwrites lastBadHtml, so only the
			// last such url is kept.
			podcast.lastBadHtml = url;
			break;
		}
	}
}
