package com.ixrolix.music.smratdev;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HttpURLConnection, telling a callback of the progress.
 */
final class FileFetcher {

    /**
     * Told the total size once it is known and the bytes fetched so far at least every
     * getMinProgressStep bytes; onProgress returns true to stop the transfer.
     */
    interface ProgressCallback {
        int getMinProgressStep();

        boolean onProgress(long bytesTransferred);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * Throws an IOException for a reply other than 200 OK, for a content type in
     * unacceptableMimeTypes and for a failed transfer; a stopped transfer leaves no file behind.
     */
    static void fetch(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                      ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // This sends the request, so the Accept header has to be set before it.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped before comparing: "text/html; charset=utf-8" is checked
                // as "text/html".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                    }
                }
            }
            // This is -1 when the server gives no length, and the callback then gets 0.
            long total = connection.getContentLength();
            if (callback != null) {
                callback.setTotalBytes(Math.max(total, 0L));
            }
            boolean stopped = false;
            // The file is created or truncated only after the reply has passed the status and type
            // checks.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long transferred = 0, reported = 0;
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    transferred += n;
                    // Reports only after at least one step of new bytes. With a step of 8192 and
                    // reads of 3000 bytes, the reports come at 9000, 18000 and so on.
                    if (callback != null && transferred - reported >= callback.getMinProgressStep()) {
                        reported = transferred;
                        stopped = callback.onProgress(transferred);
                    }
                }
                // Gives the final count when the tail was smaller than a step. It is skipped after
                // a stop.
                if (!stopped && callback != null && reported != transferred) {
                    callback.onProgress(transferred);
                }
            } catch (IOException e) {
                // A failed transfer leaves no partial file behind.
                file.delete();
                throw e;
            }
            // The file is deleted only here, after the try block has closed both streams.
            if (stopped) {
                file.delete();
            }
        } finally {
            // This also runs when the status or content type check throws.
            connection.disconnect();
        }
    }
}
