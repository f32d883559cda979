package com.mivorio.dev666623.app848985;

/**
 * The state of a screen's PlaylistManager: what its last LOAD, EXPAND or SAVE request is doing or
 * how it ended. The manager stores it by name in its preferences, so the names must stay.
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
