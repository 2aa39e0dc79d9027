/*
 * UNKNOWN stands apart from the rest, which group by stage. Loading ends FRESH, STALE, NOT_FOUND,
 * error or cancelled; expanding ends expanded, error or cancelled; saving ends saved or error and
 * has no cancelled state.
 */
package com.mivorio.dev381207.app648057;

/**
 * Status of a playlist manager's load, expand and save work. The managers store it by name() in
 * their preferences and broadcasts and read it back with valueOf, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
