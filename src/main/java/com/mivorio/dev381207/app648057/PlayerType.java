/*
 * The two default play modes; because their constant names are the stored preference values,
 * renaming one stops it matching values already saved.
 */
package com.mivorio.dev381207.app648057;

/**
 * How an episode is played by default: streamed from its URL, or downloaded to the cache first and
 * played from there. The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
