package com.bririro.nissa.sabyan.offline.mp3;

/**
 * The download cache's listener types. ItemListener hears of every state change in an AudioCacheMap.
 */
public interface CacheListener {
    interface ItemListener {
        /**
         * key is the entry's track URL in the AudioCacheMap.
         */
        void onStateChanged(String key, CacheItem.CacheState state);
    }
}
