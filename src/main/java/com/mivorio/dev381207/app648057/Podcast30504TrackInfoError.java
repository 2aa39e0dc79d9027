/*
 * Runnable for a failed track info request on a Podcast30504 screen. It closes dialog 3 and shows
 * a long toast with the screen as Context.
 */
package com.mivorio.dev381207.app648057;

import android.widget.Toast;

final class Podcast30504TrackInfoError implements Runnable {
	final Podcast30504 podcast;

	Podcast30504TrackInfoError(Podcast30504 podcast) {
        this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		// Closes dialog 3.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
