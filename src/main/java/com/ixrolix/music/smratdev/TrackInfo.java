package com.ixrolix.music.smratdev;

/**
 * The artist, album and year tags of a track's file; a tag the file lacks is null.
 */
public class TrackInfo {
    /**
     * These are the retriever's strings as they are, so year is text and is not parsed.
     */
    public String artist;
    public String album;
    public String year;
}
