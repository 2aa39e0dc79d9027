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
        activity.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
