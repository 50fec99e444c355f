package com.ixrolix.music.smratdev;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that keep each PendingIntent of the app apart. */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * The first call gives 1001, and concurrent calls still get distinct codes.
     */
    static int next() {
        return lastCode.incrementAndGet();
    }
}
