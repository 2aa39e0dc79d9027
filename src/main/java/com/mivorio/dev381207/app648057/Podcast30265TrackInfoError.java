/*
 * Runnable run when Podcast30265 cannot get track info. It holds only the activity, which also
 * serves as the Context the toast needs.
 */
package com.mivorio.dev381207.app648057;

import android.widget.Toast;

final class Podcast30265TrackInfoError implements Runnable {
	final Podcast30265 podcast;

	Podcast30265TrackInfoError(Podcast30265 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
        // Removes dialog 3 and shows a long toast instead of dialog 2.
        podcast.removeDialog(3);
        Toast.makeText(
				podcast,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
