/*
 * Holds the cache record for one uri in three mutable public fields. Its enum of states also maps
 * each state to a display string resource.
 */
package com.mivorio.dev381207.app648057;

import android.content.Context;

/**
 * What the audio cache knows about one uri: its download or play state, whether a complete file
 * is cached, and the name of that file.
 */
public class CacheItem {

    /**
     * Cache or download state of a uri. Sent by name() in the cache's status broadcasts and read
     * back with valueOf.
     */
    public enum CacheState {
        /**
         * Broadcasts carry the constant names, so renaming a constant makes valueOf fail on the
         * receiving side.
         */
        NONE(R.string.cache_state_none),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        READY(R.string.cache_state_ready),
        PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error);

        /**
         * A string resource id, resolved only in getLabel, so the text comes from whatever context
         * is passed at display time.
         */
        private final int labelResId;

        CacheState(final int labelResId) {
            this.labelResId = labelResId;
        }

        /**
         * @param context Context for the string resources
         * @return the text a status line shows for this state
         */
        public String getLabel(final Context context) {
            return context.getString(labelResId);
        }
    }

    /** Cache or download state */
    public CacheState state = CacheState.NONE;
    /** true when a complete cached file is recorded */
    public boolean cached;
    /** Name of the cache file (may be null) */
    public String fileName;

    /**
     * @return a new item for a uri the cache does not know: state NONE, not cached, no file
     */
    public static CacheItem empty() {
        // Each call returns a fresh instance, so a caller can set its fields without changing any
        // other item.
        return new CacheItem();
    }
}
