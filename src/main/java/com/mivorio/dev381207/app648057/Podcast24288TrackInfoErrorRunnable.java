/*
 * Ends a failed track info lookup for Podcast24288 by closing the waiting dialog and showing a
 * long error toast.
 */
package com.mivorio.dev381207.app648057;

import android.widget.Toast;

final class Podcast24288TrackInfoErrorRunnable implements Runnable {
    /**
     * This activity owns dialog 3 and is also the toast's Context.
     */
    final Podcast24288 podcast;

    Podcast24288TrackInfoErrorRunnable(Podcast24288 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure with a toast; track fields stay unchanged.
        podcast.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
