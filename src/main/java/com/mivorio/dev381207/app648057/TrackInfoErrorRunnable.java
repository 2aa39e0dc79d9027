/*
 * Dismisses dialog 3 on the owning activity and shows a long toast saying that the track info
 * could not be fetched.
 */
package com.mivorio.dev381207.app648057;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
        final Podcast24287 owner;
        TrackInfoErrorRunnable(Podcast24287 activity) {
            owner = activity;
        }
        
        
        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, 
                    Toast.LENGTH_LONG).show();
        }
    }
