package com.ixrolix.music.smratdev;

/**
 * One entry of an AudioCacheMap: the state of a download URL in the audio cache.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True while the downloaded file is kept in the cache. */
    public boolean pinned;
    /** The name of the cached file within AudioCacheMap.getDirectory(); empty when there is none. */
    public String filename = "";
    /**
     * A new item is unpinned, has no file and no progress, and has status NONE.
     */
    public Status status = Status.NONE;
    public int progress;

    /**
     * A new object on each call, so changing it affects no other entry.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
