package com.bririro.nissa.sabyan.offline.mp3;

/**
 * One entry of the download cache, keyed by track URL in AudioCacheMap: whether the file is cached,
 * its full path, its state and the saved resume position.
 */
public class CacheItem {
    /**
     * The states cover both the download and the playback of a cached track.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One instance is shared, so a change to its fields would show for every unknown key.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    /** The shared "nothing" item for unknown keys. Nobody may change it. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
