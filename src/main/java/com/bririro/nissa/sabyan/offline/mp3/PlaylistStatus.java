package com.bririro.nissa.sabyan.offline.mp3;

/**
 * The state of a playlist manager's last job, stored in its preferences and sent with its broadcasts.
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
    /**
     * Saving has no cancelled state, unlike loading and expanding.
     */
    SAVING,
    SAVED,
    ERROR_SAVING
}
