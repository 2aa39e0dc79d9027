package com.mivorio.dev381207.app648057;

import android.widget.Toast;

final class Podcast30270TrackInfoErrorRunnable implements Runnable {
    final Podcast30270 this$0;

    Podcast30270TrackInfoErrorRunnable(final Podcast30270 podcast) {
        this.this$0 = podcast;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
