package com.ixrolix.music.smratdev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} for the action SET_DOWNLOADED: marks the KEY item downloaded and pinned,
 * with its file at PATH, in the cache file AUDIO_CACHE_FILENAME (its registered map, else the file
 * itself) and writes that file; answers with a SAVED, CANCELLED or ERROR broadcast carrying all
 * the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Id 2 keeps this notification apart from AudioCacheSaver's id 1.
        startForeground(2, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixrolix.music.smratdev.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixrolix.music.smratdev.extra.KEY");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                // With no registered map, the file is read. A missing file starts an empty map, so
                // the first download creates the file.
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // Path and pin are set before the status, so a status listener sees the item
                // already complete.
                map.setPath(key, intent.getStringExtra("com.ixrolix.music.smratdev.extra.PATH"));
                map.setPinned(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // The whole map is written; a registered map has also been changed in memory.
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.ixrolix.music.smratdev.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra, KEY and PATH included, goes back so the receiver can match the
        // reply to its request.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
