/*
 * Runnable that reports a failed track info request on a Podcast30276 screen and leaves every
 * track info field as it was.
 */
package com.mivorio.dev381207.app648057;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, using podcast as the Context.
 */
final class Podcast30276TrackInfoErrorRunnable implements Runnable
{
	final Podcast30276 podcast;

	Podcast30276TrackInfoErrorRunnable(Podcast30276 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
