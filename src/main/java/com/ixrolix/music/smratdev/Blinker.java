package com.ixrolix.music.smratdev;

import android.os.Handler;

/**
 * Runs a task every interval on the main thread while running is set; the owner starts it by
 * posting runnable and setting running, and stops it by removing runnable.
 */
final class Blinker {
    final Handler handler = new Handler();
    final long interval = 500L;
    final Runnable runnable;
    boolean running;

    Blinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Checked after each run, so clearing running lets the current run finish and then
                // posts no more.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
