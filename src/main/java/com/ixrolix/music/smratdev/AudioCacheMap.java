package com.ixrolix.music.smratdev;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The index of one audio cache file: a CacheItem for each download URL (the key), whose file lies
 * in the cache directory.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * One shared instance, so anything put into it is seen by every user.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    public AudioCacheController.StatusListener statusListener;
    public DeleteListener deleteListener;

    /** Read and written by AudioCacheLoader and AudioCacheSaver. */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Takes in the items of the other map; its items replace those of the same keys here. */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    private CacheItem find(String key) {
        // Null is checked first because ConcurrentHashMap throws on a null key.
        return key != null ? items.get(key) : null;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean hasItem(String key) {
        return find(key) != null;
    }

    /** The item of the key, or an empty item when there is none. */
    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        // A missing key adds no item here; only the setters create one.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /** Sets the status, making the item if needed, and tells the status listener. */
    public void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /** True while the key's downloaded file is kept (pinned). */
    public boolean isCached(String key) {
        CacheItem item = find(key);
        return item != null && item.pinned;
    }

    /**
     * The path of a key's file, or of a file name (an item's filename) in the cache directory;
     * empty when the key's item has no file.
     */
    public String getFilePath(String keyOrFilename) {
        CacheItem item = find(keyOrFilename);
        // A key with an item yields that item's filename. Any other string is taken as a file name
        // itself.
        String name = item != null ? item.filename : keyOrFilename;
        // A null or empty name gives "", not the directory's path.
        return name != null && name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /** Records the file of the key; only its name is kept, as it lies in getDirectory(). */
    public void setPath(String key, String path) {
        // Only the name is kept, so a path outside getDirectory() is later resolved inside it.
        item(key).filename = new File(path).getName();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixrolix.music.smratdev/files/audio_cache").getPath();
    }

    /** A path in getDirectory() named by the key's hash, keeping the URL's extension. */
    public String generateFilePath(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // A URL whose hashCode is 255 and whose extension is mp3 becomes "ff.mp3"; a negative hash
        // gives eight hex digits. URLs with equal hashes share a path.
        String name = Integer.toHexString(key.hashCode()) + (extension.length() > 0 ? "." + extension : "");
        return new File(getDirectory(), name).getPath();
    }
}
