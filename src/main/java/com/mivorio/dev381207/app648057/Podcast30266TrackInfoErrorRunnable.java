/*
 * Ends a failed track info lookup on Podcast30266. It removes DIALOG_GETTING_TRACK_INFO and shows
 * unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev381207.app648057;

import android.widget.Toast;

final class Podcast30266TrackInfoErrorRunnable implements Runnable {
	Podcast30266TrackInfoErrorRunnable(Podcast30266 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
		// Closes dialog 3 first.
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Podcast30266 podcast;
}
