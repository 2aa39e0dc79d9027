/*
 * Closes dialog 3 on the held Podcast30505 and then shows a long toast saying that track
 * information could not be fetched.
 */
package com.mivorio.dev381207.app648057;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable
{
	final Podcast30505 podcast;
	
	ErrorToastRunnable(final Podcast30505 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is the progress dialog.
		podcast.removeDialog(3);
		
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
