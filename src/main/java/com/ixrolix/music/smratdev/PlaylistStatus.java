package com.ixrolix.music.smratdev;

/**
 * The state of Audio585920_PlaylistManager's last load, expansion or save, as it stores it in its
 * STATUS preference and sends it with its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Loading and expanding each have a cancelled value; saving has none.
     */
    UNKNOWN,
    LOADING,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
