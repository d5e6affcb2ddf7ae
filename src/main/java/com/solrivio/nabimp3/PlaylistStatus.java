/*
 * Names the phases of a load, an expand and a save, each with its outcomes; UNKNOWN stands apart
 * from all three groups.
 */
package com.solrivio.nabimp3;

/**
 * Steps of Audio188944_PlaylistManager, stored by name in its shared preferences and sent by
 * name in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
