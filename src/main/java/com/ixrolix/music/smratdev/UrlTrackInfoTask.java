package com.ixrolix.music.smratdev;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track's file, named by its URL, and hands them (null when the file
 * can't be read) to the listener.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public UrlTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A remote URL needs the overload with headers; the one without takes a file path.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // The tags are read before the finally block releases the retriever.
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A failed setDataSource throws a RuntimeException such as IllegalArgumentException,
            // and the listener then gets null.
            return null;
        } finally {
            // This runs on every path, and release's IOException is handled inside.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoReceived(info);
    }
}
