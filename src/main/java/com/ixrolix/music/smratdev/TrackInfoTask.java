package com.ixrolix.music.smratdev;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background lookups behind the track info dialog: a file's tags or a live stream's
 * status page.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Told the metadata that a lookup found. */
    public interface TrackMetadataResultListener {
        void onTrackInfoLoaded(StreamMetadata info);
    }

    /** Reads the artist, album and year tags from a retriever whose data source is set. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // Each tag is read on its own, and a missing one is null, not an error.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * The IOException that release declares is printed, not thrown, so callers can call this in a
     * finally block.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
