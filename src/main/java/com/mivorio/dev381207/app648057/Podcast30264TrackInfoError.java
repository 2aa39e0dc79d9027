/*
 * Runs on Podcast30264 when track info cannot be fetched, and leaves the track info fields as they
 * were.
 */
package com.mivorio.dev381207.app648057;

import android.widget.Toast;

final class Podcast30264TrackInfoError implements Runnable {
    final Podcast30264 activity;

    Podcast30264TrackInfoError(Podcast30264 podcast30264) {
        activity = podcast30264;
    }

    @Override
    public final void run() {
        // On failure, dialog 3 is removed and a toast is shown instead of dialog 2.
        activity.removeDialog(3);
        // Long duration, with the activity as Context.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
