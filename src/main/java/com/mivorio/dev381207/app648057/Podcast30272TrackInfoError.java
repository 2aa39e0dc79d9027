/*
 * Runnable for a failed Podcast30272 track info lookup. It keeps only the activity, which serves
 * both as the owner of dialog 3 and as the toast's Context.
 */
package com.mivorio.dev381207.app648057;

import android.widget.Toast;

final class Podcast30272TrackInfoError implements Runnable {
    final Podcast30272 podcast;

    Podcast30272TrackInfoError(Podcast30272 podcast30272) {
        this.podcast = podcast30272;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
