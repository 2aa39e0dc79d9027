/*
 * Runnable for a failed track info lookup on Podcast30267. The activity it holds is also the
 * Context the toast needs, so nothing else is captured.
 */
package com.mivorio.dev381207.app648057;

import android.widget.Toast;

final class Podcast30267TrackInfoErrorRunnable implements Runnable {

    final Podcast30267 outer;

    Podcast30267TrackInfoErrorRunnable(Podcast30267 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
		// Removes dialog 3 and shows a long toast instead of the track info dialog.
		outer.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
