/*
 * Exercises AudioCacheService together with AudioCacheSaver, AudioCacheLoader and a local stub
 * HTTP server. The recorder keeps each local broadcast's action with the common prefix stripped.
 * start builds the cache service, and run then drains every service the app started by building it
 * and invoking its onHandleIntent reflectively, idling the main looper after each one so that
 * broadcasts and follow-up starts happen in order. setUp clears both cache file names from the
 * static registry, and tearDown destroys every service built by start. The tests cover download
 * and delete, saving, merging and reloading cache files, and the error and network paths.
 */
package com.ixrolix.music.smratdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.ixrolix.music.smratdev.";
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String OLD_FILE = "Audio585920_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stripping P works only because every action in the filter starts with it, giving
            // entries like "AudioCache.broadcast.DOWNLOADED".
            received.add(intent.getAction().substring(P.length()));
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // An intent matches only if all of its categories are in the filter, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The registry is static and outlives a test.
        AudioCacheService.registerCache(CACHE_FILE, null);
        AudioCacheService.registerCache(OLD_FILE, null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
    }

    /**
     * With a null intent the service is only created and no command runs; in both cases run then
     * processes whatever services it started.
     */
    private AudioCacheService start(Intent intent) throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        services.add(controller);
        if (intent != null) {
            controller.startCommand(0, 1);
        }
        run();
        return controller.get();
    }

    /** Runs each service the app started, as the system would, delivering the broadcasts between. */
    @SuppressWarnings("unchecked")
    private void run() throws Exception {
        // Idling first delivers broadcasts posted during create and startCommand before started
        // services are drained.
        shadowOf(Looper.getMainLooper()).idle();
        // A service handled here may start another, which this same loop picks up until none
        // remain.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            // getDeclaredMethod sees only methods declared on that exact class, and setAccessible
            // lets a protected onHandleIntent be invoked.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
            // Destroying each service before the next one runs lets its onDestroy work finish in
            // sequence.
            controller.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Polls at most 500 times with 10 ms sleeps, about 5 s, idling the main looper so broadcasts
     * from background threads arrive; on timeout it returns quietly and the following assertion
     * reports the failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadLandsInCacheAndDeleteRemovesIt() throws Exception {
        String url = StreamServer.start().url("/track.ogg");
        AudioCacheService service = start(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url));

        // The list must hold exactly these two filtered actions, in this order.
        assertEquals(Arrays.asList("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED"), received);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        assertTrue(service.isCached(url));
        File file = new File(service.getFilePath(url));
        // The file lands directly in the cache map's directory and keeps the URL's extension.
        assertEquals(new File(service.cacheMap.getDirectory()), file.getParentFile());
        assertTrue(file.getName().endsWith(".ogg"));
        // The length is compared with the stub server's source file.
        assertEquals(new File("stubs/server/track.ogg").length(), file.length());

        // The delete completes asynchronously, hence the wait for DELETED before checking the
        // file.
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 2);
        await(() -> received.contains("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // The item stays in the map but is reset to READY.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
    }

    @Test
    public void cacheFileRoundTripMergesAndUpdatesOtherFile() throws Exception {
        // a and b are only recorded in the map and never fetched; only c comes from the stub
        // server.
        String a = "http://localhost:8765/a.ogg", b = "http://localhost:8765/b.ogg";
        String c = StreamServer.start().url("/c.ogg");
        AudioCacheService service = start(null);
        // An old cache file holding a
        service.cacheMap.setPath(a, service.cacheMap.generateFilePath(a));
        service.setPinned(a, true);
        service.setProgress(a, 1234);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", OLD_FILE);
        service.onStartCommand(save, 0, 2);
        // A status change while the saver writes is written by the next save that asks for changes.
        Intent saver = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, saver).create().get().onHandleIntent(saver);
        // Under Robolectric, SystemClock.sleep advances the simulated clock by 1 ms, separating
        // the status change in time from the save.
        SystemClock.sleep(1);
        service.setStatus(a, CacheItem.Status.DOWNLOADED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.contains("AudioCache.broadcast.SAVED"));
        // The same save intent, now with ONLY_IF_CHANGED; a second SAVED shows that the change was
        // counted.
        service.onStartCommand(save.putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 3);
        run();
        assertEquals(2, Collections.frequency(received, "AudioCache.broadcast.SAVED"));
        AudioCacheService.registerCache(OLD_FILE, null);

        // As Audio585920 binds: switch to the shared file, then merge the old one into it and delete it
        service.setCurrentFile(CACHE_FILE, true);
        // b exists only in the shared map before the merge and must still be there after it.
        service.setStatus(b, CacheItem.Status.QUEUED);
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", OLD_FILE)
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        run();
        // Deleting the old file may finish after run returns, so the test polls for it.
        await(() -> !app.getFileStreamPath(OLD_FILE).exists());
        assertFalse(app.getFileStreamPath(OLD_FILE).exists());
        assertTrue(AudioCacheService.isNotFound(app, OLD_FILE));
        assertNull(AudioCacheService.getCacheMap(OLD_FILE));
        assertEquals(service.cacheMap, AudioCacheService.getCacheMap(CACHE_FILE));
        assertTrue(service.hasItem(b));

        // A download started under the shared file ends after a switch to another: the updater
        // records it in the shared file.
        received.clear();
        assertTrue(service.download(c));
        // The download of c is still running when the current file switches away, so c is absent
        // from the current map, and the reload below expects it in the shared file.
        service.setCurrentFile("other.dat", false);
        run();
        assertFalse(service.hasItem(c));
        assertTrue(received.contains("AudioCache.broadcast.DOWNLOADED"));

        // With the registration cleared, LOAD_CACHE is expected to rebuild the map from the file
        // on disk.
        AudioCacheService.registerCache(CACHE_FILE, null);
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", CACHE_FILE), 0, 3);
        run();
        AudioCacheMap loaded = AudioCacheService.getCacheMap(CACHE_FILE);
        CacheItem item = loaded.getItem(a);
        assertTrue(item.pinned);
        assertEquals(1234, item.progress);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // The reloaded path equals a freshly generated one, so the same URL must always yield the
        // same path.
        assertEquals(service.cacheMap.generateFilePath(a), loaded.getFilePath(a));
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus(b));
        assertTrue(loaded.isCached(c));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus(c));
        assertTrue(new File(loaded.getFilePath(c)).exists());
    }

    @Test
    public void missingFileFailedDownloadAndNetworkAreReported() throws Exception {
        AudioCacheService service = start(null);
        // No such file exists yet, so the loader reports FILE_NOT_FOUND followed by ERROR.
        service.setCurrentFile(CACHE_FILE, false);
        run();
        assertEquals(Arrays.asList("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCache.broadcast.ERROR"), received);

        received.clear();
        String url = StreamServer.start().url("/missing.mp3");
        // The download is accepted, but the server has no such file, so it must end in ERROR with
        // no partial file left.
        assertTrue(service.download(url));
        run();
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
        assertTrue(received.contains("AudioCache.broadcast.ERROR"));
        assertFalse(received.contains("AudioCache.broadcast.DOWNLOADED"));
        assertFalse(service.isCached(url));
        assertFalse(new File(service.cacheMap.generateFilePath(url)).exists());

        // Automatic downloads wait for an unmetered network; none start without a network.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The starting active network does not allow automatic downloads; a connected Wi-Fi
        // network does.
        assertFalse(NetworkChecker.canAutoDownload());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkChecker.canAutoDownload());
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, download returns false, the service leaves the foreground and
        // starts no other service.
        assertFalse(service.download(StreamServer.start().url("/track.ogg")));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(app).getNextStartedService() == null);
    }
}
