package com.ixrolix.music.smratdev;

/** How remote tracks are played. */
public enum PlayerType {
    /**
     * The only value, and the fallback when no player type is stored.
     */
    STREAM
}
