package com.ixrolix.music.smratdev;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An {@link IntentService} that writes the cache map registered under the FILENAME extra to the
 * private app file of that name, and answers with a SAVED, CANCELLED or ERROR broadcast.
 * The file holds the item count, then for each item its key, pinned, filename, status and progress.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache file services, which are started in the foreground. */
    static Notification foregroundNotification(Context context) {
        // The channel "audio_cache" has to exist on Android 8 and later for this notification to
        // post.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download).setShowWhen(false).build();
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // Copied to a list first so the count written matches the items written, even if the map
        // changes during the write.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(map.items.entrySet());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // The count goes first; AudioCacheLoader.read loops on it.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.pinned);
                // writeUTF throws on a null string, so every item needs a key, filename and status
                // before saving. A string over 65535 encoded bytes fails with an IOException.
                out.writeUTF(item.filename);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in the foreground so the system keeps it going while the app is in the background.
        // Id 1; AudioCacheUpdater uses 2.
        startForeground(1, foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        // A request that hasn't yet passed the check answers CANCELLED instead of writing.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixrolix.music.smratdev.extra.FILENAME");
        // Only a map already registered is saved; without one, the answer is ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.ixrolix.music.smratdev.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ixrolix.music.smratdev.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
