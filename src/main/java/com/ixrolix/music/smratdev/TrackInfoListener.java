package com.ixrolix.music.smratdev;

/**
 * Told a track's tags on the main thread, or null when its file can't be read.
 */
public interface TrackInfoListener {
    /**
     * A null info means the lookup failed, not that the file has no tags.
     */
    void onTrackInfoReceived(TrackInfo info);
}
