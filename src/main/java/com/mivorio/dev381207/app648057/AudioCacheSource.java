package com.mivorio.dev381207.app648057;

/**
 * The name some screens give their cache field's type; it is a CacheSnapshot, so the same value can
 * be handed to the list adapter.
 */
public interface AudioCacheSource extends CacheSnapshot {
}
