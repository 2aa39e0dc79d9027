/*
 * Failure handler for Podcast24290 track info. It closes waiting dialog 3 and shows a long toast.
 */
package com.mivorio.dev381207.app648057;

import android.widget.Toast;

final class Podcast24290TrackInfoError implements Runnable
{
    final Podcast24290             activity;

    Podcast24290TrackInfoError(Podcast24290 parent)
    {
        activity = parent;
    }

    @Override
    public final void run()
    {
        // The track info fields are left as they were.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
