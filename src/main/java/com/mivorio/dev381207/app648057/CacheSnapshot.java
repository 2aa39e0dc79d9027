/*
 * Declares the two per-uri lookups the playlist rows need, both keyed by the same uri string.
 */
package com.mivorio.dev381207.app648057;

/**
 * Read access to the audio cache as the playlist rows show it: the cache status of an item and its
 * saved playback position in milliseconds, both by the item's URI. AudioCacheService implements it.
 */
public interface CacheSnapshot {
    int getDownloadProgress(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);
}
