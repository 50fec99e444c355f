/*
 * Tests FileDownloader by calling onStartCommand with the extras its callers set, then polling the
 * broadcasts and keeping only those whose FROM_URI extra matches the requested URL. download
 * returns the matching action names in order once DOWNLOADED, ERROR or CANCELLED arrives, or after
 * 10 s. Each test gets a fresh stub server, a target file in the app's cache directory and a new
 * recorder, and the second test reuses one downloader across several requests.
 */
package com.ixrolix.music.smratdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String NS = "com.ixrolix.music.smratdev.";
    private StreamServer server;
    private File target;
    private Broadcasts sent;

    @Before
    public void setUp() throws Exception {
        server = StreamServer.start();
        target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download.ogg");
        sent = new Broadcasts(new String[] {NS + "extra.FROM_URI"}, NS + "FileDownloader.broadcast.",
                "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED");
    }

    /** Starts the downloader with a request as its callers do; returns the broadcasts about that URL once it ends. */
    private List<String> download(FileDownloader downloader, String url, String unacceptable) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(NS + "extra.FROM_URI", url);
        intent.putExtra(NS + "extra.TO_PATH", target.getPath());
        // A response of this MIME type must be refused, which is why the HTML page below ends in
        // ERROR.
        intent.putStringArrayListExtra(NS + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList(unacceptable)));
        downloader.onStartCommand(intent, 0, 1);
        List<String> actions = new ArrayList<>();
        // The download runs off the test thread, so this polls every 10 ms for up to 10 s; take
        // idles the main looper so that pending broadcasts arrive.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (String broadcast : sent.take()) {
                // The same recorder sees broadcasts for every URL, and Broadcasts appends the
                // FROM_URI extra after a space, so the suffix picks out this request.
                if (broadcast.endsWith(" " + url)) {
                    // Keeps only the action name that comes before the URL.
                    actions.add(broadcast.substring(0, broadcast.indexOf(' ')));
                }
            }
            if (actions.contains("DOWNLOADED") || actions.contains("ERROR") || actions.contains("CANCELLED")) {
                break;
            }
        }
        return actions;
    }

    private FileDownloader newDownloader() {
        return Robolectric.buildService(FileDownloader.class).create().get();
    }

    @Test
    public void downloadsWholeFileWithItsBroadcasts() throws Exception {
        // The exact list expects a single PROGRESS broadcast for this file.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), download(newDownloader(), server.url("/track.ogg"), "text/html"));
        // The saved file must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/track.ogg").toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void missingFileRefusedTypeAndCancelAreReported() throws Exception {
        FileDownloader downloader = newDownloader();
        // A missing path and a refused MIME type both end in ERROR after DOWNLOADING.
        assertEquals(List.of("DOWNLOADING", "ERROR"), download(downloader, server.url("/missing"), "text/html"));
        assertEquals(List.of("DOWNLOADING", "ERROR"), download(downloader, server.url("/7.html"), "text/html"));

        // A cancel that names another download is no request of its own: this one runs on.
        String track = server.url("/track.ogg");
        downloader.onStartCommand(new Intent(NS + "FileDownloader.action.CANCEL").putExtra(NS + "extra.FROM_URI", track), 0, 1);
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), download(downloader, track, "text/html"));

        // A cancel without extras stops whatever runs: the download then ends CANCELLED, not DOWNLOADED.
        downloader.onStartCommand(new Intent(NS + "FileDownloader.action.CANCEL"), 0, 1);
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "CANCELLED"), download(downloader, server.url("/other.ogg"), "text/html"));
    }
}
