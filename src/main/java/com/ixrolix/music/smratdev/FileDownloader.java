/*
 * Downloads one URI per queued intent on the IntentService worker thread and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, ERROR or CANCELLED as local broadcasts that carry the starting intent's
 * extras. The target is either a file path or a directory, in which case a file name is guessed
 * from the URI. onStartCommand runs on the main thread before an intent is queued, so a CANCEL can
 * flag the download in progress through the volatile fields fromUri, timestamp, cancelled and
 * reporter that the two threads share. FileFetcher reads progress steps from ProgressReporter and
 * gets the cancel flag back from each onProgress call. A WiFi lock is held while each fetch runs.
 */
package com.ixrolix.music.smratdev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass that downloads a file on a separate handler thread
 * and reports its state through local broadcasts.
 */
public class FileDownloader extends IntentService {

    /**
     * Lower bound on the progress step: 2 * 1024 * 1024 = 2,097,152 bytes.
     */
    private static final long PROGRESS_THRESHOLD_MIN_BYTES = 2 * 1024 * 1024;

    /**
     * Progress step as a share of the total size, here 5%.
     */
    private static final double PROGRESS_THRESHOLD_PERCENT = 0.05;



    /**
     * Progress callback for one download, bound to its URI and a copy of its intent so each
     * PROGRESS broadcast carries that request's extras.
     */
    private final class ProgressReporter implements FileFetcher.ProgressCallback {

        /**
         * Set on the main thread by onStartCommand or onDestroy while the fetch runs on the worker
         * thread, hence volatile.
         */
        volatile boolean cancelled;

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getMinProgressStep() {
            // The step is the larger of 5% and 2 MiB: for 104,857,600 total bytes 5% is 5,242,880,
            // which wins; for 10,485,760 bytes 5% is 524,288, so 2,097,152 is used; with
            // totalBytes still 0 the step is 2 MiB.
            return Math.max((int) (totalBytes * PROGRESS_THRESHOLD_PERCENT), (int) PROGRESS_THRESHOLD_MIN_BYTES);
        }

        @Override
        public final boolean onProgress(long bytesTransferred) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and the true result reports
            // the cancellation to the fetcher.
            if (!cancelled) {
                FileDownloader.this.sendProgress(fromUri, bytesTransferred, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            // Until this is called totalBytes is 0, which is what both the step and the
            // TOTAL_BYTES extra then use.
            this.totalBytes = totalBytes;
        }

    }

    /**
     * Written by onHandleIntent for the current download and read by onStartCommand to decide
     * whether a CANCEL applies to it.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;

    /**
     * Reporter of the download in progress; a new one is made for each download so the cancel flag
     * starts false.
     */
    volatile ProgressReporter reporter;


    public FileDownloader() {
        super("FileDownloader");
    }


    /**
     * Returns the saved file, the existing file when overwrite is false, or null when an argument
     * is null or an IOException occurred (after an ERROR broadcast); throws
     * IllegalArgumentException when no file name can be guessed.
     */
    @SuppressWarnings("deprecation")
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        boolean success = false;
        File dir, file = new File(toPath);
        // A directory target gets a file name guessed from the URI alone.
        if (file.isDirectory()) {
            dir = file;
            file = null;
            String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
            if (guessedFileName != null) {
                file = new File(dir, guessedFileName);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }
        // An existing file is returned without a DOWNLOADING broadcast; onHandleIntent then
        // reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }
        final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting one release frees the lock however many times it was
                // acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            sendDownloading(fromUri, file.getAbsolutePath(), originalIntent);
            reporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            FileFetcher.fetch(fromUri, file, acceptHeader, unacceptableMimeTypes, reporter);
            // Reached only when fetch returns normally; runtime exceptions skip this and leave the
            // method, but the finally block still runs.
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), originalIntent);
        }
        finally {
            // Releasing in finally frees the lock on every exit path, including thrown exceptions.
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return !success ? null : file;
    }

    private void sendDownloading(String fromUri, String filePath, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction("com.ixrolix.music.smratdev.FileDownloader.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // The original extras are copied first, so the FROM_URI and TO_PATH set after them
            // replace any same-named keys.
            i.putExtras(originalIntent.getExtras());
        }
        i.putExtra("com.ixrolix.music.smratdev.extra.FROM_URI", fromUri);
        i.putExtra("com.ixrolix.music.smratdev.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Called from onStartCommand with the CANCEL intent or from onHandleIntent with the download
     * intent.
     */
    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction("com.ixrolix.music.smratdev.FileDownloader.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel request may come without extras.
        if (originalIntent != null && originalIntent.getExtras() != null) {
            i.putExtras(originalIntent.getExtras());
        }
        i.putExtra("com.ixrolix.music.smratdev.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(i);
    }

    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction("com.ixrolix.music.smratdev.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        }
        i.putExtra("com.ixrolix.music.smratdev.extra.FROM_URI", fromUri);
        i.putExtra("com.ixrolix.music.smratdev.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(i);
    }

    private void sendProgress(String fromUri, long progress, long total, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction("com.ixrolix.music.smratdev.FileDownloader.broadcast.PROGRESS");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        }
        i.putExtra("com.ixrolix.music.smratdev.extra.FROM_URI", fromUri);
        i.putExtra("com.ixrolix.music.smratdev.extra.PROGRESS_BYTES", progress);
        i.putExtra("com.ixrolix.music.smratdev.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(i);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every send method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags an in-flight fetch to stop; onHandleIntent then sends CANCELLED rather than
        // DOWNLOADED.
        cancelled = true;

        if (reporter != null) { //indicate to stop getting the file data
            reporter.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was dealt with in onStartCommand; it is queued only so that the service stops
        // after the work before it, and is no download.
        if ("com.ixrolix.music.smratdev.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Storing these before the download lets onStartCommand match cancels against this
        // request.
        fromUri = intent.getStringExtra("com.ixrolix.music.smratdev.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixrolix.music.smratdev.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.ixrolix.music.smratdev.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixrolix.music.smratdev.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixrolix.music.smratdev.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so the file is fetched again unless told otherwise.
        boolean overwrite = intent.getBooleanExtra("com.ixrolix.music.smratdev.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked first, so a cancelled download never reports success; a null
            // file here comes only from an IOException whose ERROR was already sent.
            if (cancelled) {
                sendCancelled(fromUri, intent);
            } else if (file != null) {
                sendSuccess(fromUri, file.getAbsolutePath(), intent);
            }
        } else {
            // FROM_URI in this ERROR may be null when that extra was missing.
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private void sendSuccess(String fromUri, String filePath, Intent intent) {
        Intent i = new Intent();
        i.setAction("com.ixrolix.music.smratdev.FileDownloader.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            i.putExtras(intent.getExtras());
        }
        i.putExtra("com.ixrolix.music.smratdev.extra.FROM_URI", fromUri);
        i.putExtra("com.ixrolix.music.smratdev.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.ixrolix.music.smratdev.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.ixrolix.music.smratdev.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.ixrolix.music.smratdev.extra.TIMESTAMP", 0L);
                // The cancel is skipped only when both timestamps are set and the cancel is older:
                // cancel 100 against download 200 is ignored, while 0 on either side lets it
                // through.
                boolean doCancel = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);
                // A null FROM_URI cancels whatever is current; otherwise it must be non-empty,
                // equal the current URI and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && doCancel)) {
                    cancelled = true;

                    if (reporter != null) { //indicate to stop getting the file data
                        reporter.cancelled = true;
                    }

                    // Reports the current download's URI, which is also what matched the request.
                    sendCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, CANCEL included, is passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
