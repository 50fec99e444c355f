package com.ixrolix.music.smratdev;

/**
 * What AudioCacheService offers to the cache maps it keeps.
 */
public interface AudioCacheController {

    /** Told of every status set on a cache item. */
    interface StatusListener {
        /**
         * Called after the new status is stored in the item.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
