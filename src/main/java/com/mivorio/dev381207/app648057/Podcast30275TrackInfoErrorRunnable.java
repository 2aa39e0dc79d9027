/*
 * Runnable for a failed track info request on a Podcast30275 screen. The screen itself is the
 * toast's Context.
 */
package com.mivorio.dev381207.app648057;

import android.widget.Toast;

final class Podcast30275TrackInfoErrorRunnable implements Runnable {
    final Podcast30275 podcast;

    Podcast30275TrackInfoErrorRunnable(Podcast30275 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and tells the user, with a long toast, that track info could not be
        // loaded.
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
