/*
 * Runnable that reports a failed track info request on a Podcast30274 screen with a long toast,
 * using the screen as Context.
 */
package com.mivorio.dev381207.app648057;

import android.widget.Toast;

final class Podcast30274TrackInfoError implements Runnable
{
   final Podcast30274 podcast;

   Podcast30274TrackInfoError(Podcast30274 podcast)
   {
      this.podcast = podcast;
   }

   @Override
   public final void run()
   {
      // Dialog 3 is closed before the toast appears.
      podcast.removeDialog(3);
      Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
