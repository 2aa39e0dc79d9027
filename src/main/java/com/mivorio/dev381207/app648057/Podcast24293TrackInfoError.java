/*
 * Failure handler for Podcast24293 track info. It removes dialog 3, then shows a long toast.
 */
package com.mivorio.dev381207.app648057;

import android.widget.Toast;

final class Podcast24293TrackInfoError
  implements Runnable
{
  final Podcast24293 podcast;

  Podcast24293TrackInfoError(Podcast24293 podcast)
  {
    this.podcast = podcast;
  }
  
  @Override
  public final void run()
  {
    // No track info field changes.
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
