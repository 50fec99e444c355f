package com.ixrolix.music.smratdev;

/**
 * A live stream's status as its server's status page gives it; a non-zero status means online.
 */
public class StreamMetadata {

    /**
     * Fields stay 0, but they are public and can be set on this shared instance too.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String songTitle;

    StreamMetadata(String songTitle) {
        // A null title is kept as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The title of the song playing, "" when none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The one shared value of an unknown status; callers compare against it by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }
}
