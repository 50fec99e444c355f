/*
 * Reads a saved cache index on the service's worker thread, registers the resulting map with
 * AudioCacheService and reports the outcome by local broadcast. read() parses the layout
 * AudioCacheSaver.write produces, field for field and in the same order. onDestroy raises the
 * cancelled flag, so a read that finishes after the service is torn down is reported but not
 * registered.
 */
package com.ixrolix.music.smratdev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that reads the cache file named by the FILENAME extra (as
 * AudioCacheSaver writes it), registers its map with AudioCacheService and answers with a LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR broadcast carrying FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // The item count comes first; zero or a negative count gives an empty map, and a file
            // cut short throws EOFException, which is reported as ERROR.
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.pinned = in.readBoolean();
                item.filename = in.readUTF();
                // The stored text must be a CacheItem.Status constant name, as written by name().
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixrolix.music.smratdev.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = read(this, filename);
            // The flag is volatile because onDestroy sets it on the main thread while this runs on
            // the worker thread.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.ixrolix.music.smratdev.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ixrolix.music.smratdev.extra.FILENAME", filename);
        reply.putExtra("com.ixrolix.music.smratdev.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ixrolix.music.smratdev.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
