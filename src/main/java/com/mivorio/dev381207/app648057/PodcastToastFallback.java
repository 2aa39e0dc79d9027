/*
 * Runnable that removes dialog 3 from its Podcast30506 owner, then toasts the
 * unable_to_get_track_info string, changing nothing else.
 */
package com.mivorio.dev381207.app648057;

import android.widget.Toast;

final class PodcastToastFallback implements Runnable {
    final Podcast30506 outer;

    PodcastToastFallback(Podcast30506 podcast) {
        outer = podcast;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
