/*
 * Runs when a Podcast24289 track info lookup fails. It closes the waiting dialog and reports the
 * failure in a long toast.
 */
package com.mivorio.dev381207.app648057;

import android.widget.Toast;

final class Podcast24289TrackInfoError implements Runnable {

    /**
     * This is also the toast's Context.
     */
    final Podcast24289 podcast;

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Podcast24289TrackInfoError(Podcast24289 podcast)
    {
        this.podcast = podcast;
    }
}
