/*
 * Runnable for a failed track info lookup on a Podcast30273 screen. It uses the screen as the
 * Context for a long toast.
 */
package com.mivorio.dev381207.app648057;

import android.widget.Toast;

final class Podcast30273TrackInfoError implements Runnable {
    final Podcast30273 owner;

    Podcast30273TrackInfoError(Podcast30273 podcast) {
        owner = podcast;
    }

    @Override
    public final void run() {
        // On failure, dialog 3 is removed and a long toast is shown in place of the details.
        owner.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);        
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
