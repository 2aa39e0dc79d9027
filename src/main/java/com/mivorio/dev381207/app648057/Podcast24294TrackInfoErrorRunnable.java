/*
 * Failure handler for Podcast24294. When a track info lookup cannot finish, it closes the waiting
 * dialog and shows a long toast.
 */
package com.mivorio.dev381207.app648057;

import android.widget.Toast;

final class Podcast24294TrackInfoErrorRunnable implements Runnable {
    final Podcast24294 owner;

    Podcast24294TrackInfoErrorRunnable(Podcast24294 podcast24294) {
        owner = podcast24294;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed here. No track info fields are changed.
        owner.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
        // The owner activity is also the toast's Context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
