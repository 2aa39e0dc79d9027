/*
 * Handles a failed Podcast30271 track info lookup by showing unable_to_get_track_info as a long
 * toast, using the activity as Context.
 */
package com.mivorio.dev381207.app648057;

import android.widget.Toast;

final class Podcast30271TrackInfoError
    implements Runnable
{

    Podcast30271TrackInfoError(Podcast30271 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Podcast30271 podcast;
}
