package com.bririro.nissa.sabyan.offline.mp3;

/**
 * The download cache settings. There is no settings screen, so both read their defaults.
 */
public class CachePrefs {
    /** Caching is on: downloads and deletes run, and cached flags are kept. */
    public static boolean isCacheEnabled() {
        // Fixed at true; callers never see caching switched off.
        return true;
    }

    /** Auto-download is on: queued tracks are queued again when the list is synced. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
