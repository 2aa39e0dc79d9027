/*
 * Runnable for a failed track info request on a Podcast30501 screen. It shows a long toast, with
 * the screen as Context.
 */
package com.mivorio.dev381207.app648057;

import android.widget.Toast;

final class Podcast30501TrackInfoErrorRunnable implements Runnable {
	final Podcast30501 podcast;

	Podcast30501TrackInfoErrorRunnable(Podcast30501 activity) {
		super();
		podcast = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed before the toast is shown.
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
