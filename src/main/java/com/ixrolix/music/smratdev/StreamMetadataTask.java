package com.ixrolix.music.smratdev;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page ("/7.html" on the stream's host and port) and hands the parsed
 * metadata, or StreamMetadata.empty() when it can't be had, to the listener.
 */
public class StreamMetadataTask extends TrackInfoTask<String, StreamMetadata> {

    /** Told the stream's metadata on the main thread. */
    public interface PodcastMetadataResultListener {
        void onPodcastMetadataLoaded(StreamMetadata metadata);
    }

    private static final int TIMEOUT_MS = 15000;

    private final PodcastMetadataResultListener listener;

    public StreamMetadataTask(PodcastMetadataResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... streamUrls) {
        try {
            URL streamUrl = new URL(streamUrls[0]);
            // Only the stream URL's protocol, host and port are kept, and the status page replaces
            // its path and query. A URL with no port gives -1, which URL takes as the protocol's
            // default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            // AsyncTasks run one at a time, so a server that never answers must not hold the rest.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                // Any answer other than 200 gives the shared empty value rather than an exception.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return StreamMetadata.empty();
                }
                // The whole body is collected before decoding, so a multi-byte character split
                // across two reads still decodes.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        body.write(buffer, 0, n);
                    }
                }
                return parse(body.toString("UTF-8"));
            } finally {
                // This runs on every path, including the non-200 return and a parse failure.
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // parse's NumberFormatException and a MalformedURLException end here, as does an empty
            // streamUrls array through ArrayIndexOutOfBoundsException.
            return StreamMetadata.empty();
        }
    }

    /**
     * The page's text without its tags is currentlisteners,status,peaklisteners,maxlisteners,
     * uniquelisteners,bitrate,songtitle; the song title may hold commas. Throws
     * NumberFormatException for anything else.
     */
    private static StreamMetadata parse(String page) {
        // Tags are stripped first. The limit of 7 keeps any commas in the last field:
        // "<body>12,1,40,100,9,128,A, B</body>" gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            throw new NumberFormatException("Not a status line: " + page);
        }
        StreamMetadata metadata = new StreamMetadata(fields[6]);
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        // status is the second field, not the first.
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // This runs on the main thread, with the parsed value or the shared empty one.
        listener.onPodcastMetadataLoaded(metadata);
    }
}
