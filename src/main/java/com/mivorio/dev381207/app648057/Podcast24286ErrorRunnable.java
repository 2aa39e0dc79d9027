package com.mivorio.dev381207.app648057;

import android.widget.Toast;

/**
 * Closes the track info dialog and reports that no track info could be found.
 * 
 */
final class Podcast24286ErrorRunnable implements Runnable {
	private final Podcast24286 podcast;

	Podcast24286ErrorRunnable(final Podcast24286 p) {
		podcast = p;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3); // track info dialog
		// Only dialog 3 is closed. No now playing dialog follows, just a long toast.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
