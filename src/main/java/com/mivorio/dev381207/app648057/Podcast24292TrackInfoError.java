/*
 * Runs on Podcast24292 when a track info lookup fails, and ends the wait without showing dialog 2.
 */
package com.mivorio.dev381207.app648057;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Podcast24292TrackInfoError implements Runnable {
    final Podcast24292 podcast;

    Podcast24292TrackInfoError(Podcast24292 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // The track info fields are not touched.
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
