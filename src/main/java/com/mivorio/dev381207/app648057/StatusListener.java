/*
 * A single callback, so any holder of cache state can report each change as a URI and a
 * CacheState.
 */
package com.mivorio.dev381207.app648057;

/**
 * Told of every cache status change an AudioCacheMap records, with the entry's key (the source URI).
 */
public interface StatusListener {
    void setStatus(String key, CacheItem.CacheState status);
}
