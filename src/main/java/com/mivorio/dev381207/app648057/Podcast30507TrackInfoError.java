/*
 * Runs when a track info fetch fails: it closes the waiting dialog on the podcast instance and
 * shows a long toast saying the track info could not be read.
 */
package com.mivorio.dev381207.app648057;

import android.widget.Toast;

final class Podcast30507TrackInfoError implements Runnable {

	Podcast30507TrackInfoError(Podcast30507 podcast30507) {
		podcastInstance = podcast30507;
	}

	@Override
	public final void run() {
		podcastInstance.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
		// Closes dialog 3 first.
		Toast.makeText(podcastInstance, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Podcast30507 podcastInstance;
}
