/*
 * Tests two lookups, each run as a background task. The test waits up to 20 seconds for each
 * result, then idles the main looper so the result callback has run. StreamMetadataTask reads a
 * /7.html page from a throwaway HttpServer whose response each case replaces. UrlTrackInfoTask
 * reads tags that ShadowMediaMetadataRetriever is primed with for each URL.
 */
package com.ixrolix.music.smratdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The lookups behind the track info dialog: a live stream's status page and a remote file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Each array holds the last value a task handed to its callback.
     */
    private final StreamMetadata[] metadata = new StreamMetadata[1];
    private final TrackInfo[] trackInfo = new TrackInfo[1];
    /**
     * Lets a callback that delivered null be told apart from one that never ran.
     */
    private final boolean[] told = new boolean[1];

    private StreamMetadata streamMetadata(String streamUrl) throws Exception {
        StreamMetadataTask task = new StreamMetadataTask(m -> metadata[0] = m);
        // get waits for the background work only, so the result callback is posted to the main
        // looper and runs on the idle that follows.
        task.execute(streamUrl).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return metadata[0];
    }

    private TrackInfo trackInfo(String url) throws Exception {
        told[0] = false;
        new UrlTrackInfoTask(t -> { trackInfo[0] = t; told[0] = true; }).execute(url).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Ensures that a null result came from the callback, not from a callback that was never
        // called.
        assertTrue(told[0]);
        return trackInfo[0];
    }

    @Test
    public void statusPageFieldsInOrderElseEmpty() throws Exception {
        // Another server on its own port: the page is read from the stream's host and port.
        String[] page = new String[1];
        // Port 0 lets the system choose a free port. The handler reads page[0] on each request, so
        // every case changes the response without a restart.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/7.html", exchange -> {
            byte[] body = page[0] != null ? page[0].getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A null page gives 404 with length -1, meaning no body. A page gives 200 with its
            // UTF-8 byte length.
            exchange.sendResponseHeaders(page[0] != null ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND, page[0] != null ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            String stream = "http://localhost:" + other.getAddress().getPort() + "/stream";
            // Six numbers come first: current 5, status 1, peak 7, max 32, unique 4 and bitrate
            // 128. Everything after them is the song title, commas included.
            page[0] = "<html><body>5,1,7,32,4,128,Artist, Song, Live</body></html>";
            StreamMetadata status = streamMetadata(stream);
            assertEquals(5, status.currentListeners);
            assertEquals(1, status.status);
            assertEquals(7, status.peakListeners);
            assertEquals(32, status.maxListeners);
            assertEquals(4, status.uniqueListeners);
            assertEquals(128, status.bitrate);
            assertEquals("Artist, Song, Live", status.getSongTitle());

            page[0] = "<html><body>Not a stream server</body></html>";
            // A page without the numeric fields and a 404 both give the shared empty instance,
            // which assertSame checks by identity.
            assertSame(StreamMetadata.empty(), streamMetadata(stream));
            page[0] = null;
            assertSame(StreamMetadata.empty(), streamMetadata(stream));
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void remoteFileTagsOrNullWhenUnreadable() throws Exception {
        String url = "http://localhost:8765/track.ogg";
        // The shadow retriever returns these values for this URL under the artist, album and year
        // keys.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        TrackInfo info = trackInfo(url);
        assertEquals("The Artist", info.artist);
        assertEquals("The Album", info.album);
        assertEquals("1999", info.year);

        String missing = "http://localhost:8765/missing.ogg";
        // The exception is keyed by the URL with an empty header map; the shadow throws only when
        // the task sets a data source equal to that key.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        // An unreadable file gives a null result, not a TrackInfo with empty fields.
        assertNull(trackInfo(missing));
    }
}
