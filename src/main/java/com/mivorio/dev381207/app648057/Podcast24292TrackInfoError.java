package com.mivorio.dev381207.app648057;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Podcast24292TrackInfoError implements Runnable {
    final /* synthetic */ Podcast24292 this$0;

    Podcast24292TrackInfoError(Podcast24292 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
