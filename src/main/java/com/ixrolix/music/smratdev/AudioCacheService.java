/*
 * Runs as an Android service that keeps one active cache map of audio items, starts downloads into
 * it, has separate helper services save and load that map, and reports each change as a local
 * broadcast. Commands arrive as intents in onStartCommand and become calls to download,
 * deleteFile, saveCache or loadCache. The helpers answer with local broadcasts, and the four inner
 * receivers registered in onCreate turn those answers into status updates on cacheMap and into the
 * service's own AudioCache broadcasts. Maps are kept in the static sCacheMaps, keyed by cache file
 * name, and startSave registers the map there before it passes only the file name to the saver.
 * The fields savingFile, loadingFile and pendingDownloads match each helper reply to the request
 * that caused it, and activeDownloads decides when the service leaves the foreground and saves
 * changes made since the last save.
 */
package com.ixrolix.music.smratdev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that downloads audio files into a local cache and keeps the cache
 * maps that index them, one map per cache file.
 * 
 * Each item has a status (queued, downloading, downloaded, cancelled, etc.)
 * and is identified by its download URI. Changes are reported to listeners
 * through local broadcasts.
 */

public class AudioCacheService extends Service implements AudioCacheController {

  /**
   * Returns a binder built around this instance, and each bind gets a new one, so bound callers
   * can use the public methods without sending intents.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioCacheService>(this);
  }

  /**
   * Stores cache under filename in the process-wide registry and creates the registry on first
   * use. A null cache removes the entry, and a null or empty filename is ignored. A later
   * registration under the same name replaces the earlier map, which is how the merge branch of
   * the loader receiver puts the merged map under currentFile.
   */
  public static void registerCache(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0) {
      if (sCacheMaps == null)
        sCacheMaps = new ConcurrentHashMap<>();
      if (sCacheMaps != null) {
        if (cache != null)
          sCacheMaps.put(filename, cache);
        else
          sCacheMaps.remove(filename);
      }
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  /**
   * Returning true asks the system to call onRebind when clients bind again after all of them have
   * unbound.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  /**
   * Reads the flag that markNotFound writes to the private preferences file under the key
   * notfound_ followed by the file name. A name that was never marked gives false, and so does an
   * empty name. For example, a file merged and deleted by the loader receiver is marked, so later
   * checks for it return true.
   */
  static boolean isNotFound(Context context, String filename) {
    if (filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null)
        return prefs.getBoolean("notfound_" + filename, false);
    }
    return false;
  }

  /**
   * Starts a save of the current file only when a status change or a load happened after the start
   * of the last successful save. Called when the last active download ends and on destroy.
   */
  private void saveIfChanged() {
    if (hasChangesSinceSave()) {
      startSave(currentFile, cacheMap);
    }
  }

  /**
   * Starts the saver for filename unless that same file is already being saved, so a repeated
   * request during a running save is dropped, not queued. The map is registered under filename
   * first, because the intent carries only the name. saveStartTime is taken here, not when the
   * save ends, and the saver receiver copies it into lastSaveTime on success.
   */
  private void startSave(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
      Intent saveIntent = new Intent(this, AudioCacheSaver.class);
      registerCache(filename, cache);
      saveIntent.putExtra("com.ixrolix.music.smratdev.extra.FILENAME", filename);
      // Marks the save as in flight. The saver receiver matches replies against this name and
      // clears it on every outcome.
      savingFile = filename;
      saveStartTime = System.currentTimeMillis();
      // The compat helper starts a foreground service on Android O and later and falls back to
      // startService on older versions.
      ContextCompat.startForegroundService(this, saveIntent);
    }
  }

  /**
   * Returns null for a null or empty name, before any registration, or for an unknown name.
   * setCurrentFile treats null as the sign that a fresh map must be made and loaded.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    if (filename != null && filename.length() > 0 && sCacheMaps != null)
      return sCacheMaps.get(filename);
    return null;
  }

  /**
   * Sets the notfound_ flag for filename in the service's private preferences. apply updates the
   * in-memory preferences at once and writes to disk asynchronously.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Compares wall-clock milliseconds. Both fields start at zero, so a fresh instance reports no
   * changes until a status change or a load stamps lastChangeTime.
   */
  private boolean hasChangesSinceSave() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Builds the download notification once and reuses it, so progress updates change only its text
   * and bar. It uses the audio_cache channel that onCreate creates, stays ongoing, and alerts only
   * once, so repeated progress notifications make no sound.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      String channelId = "audio_cache";
      Context appContext = getApplicationContext();
      notificationBuilder = new NotificationCompat.Builder(appContext, channelId)
          .setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Records a URI whose completion this instance waits for. The set is created on demand, and the
   * receivers set it back to null once it is empty, so null means nothing is pending. Adding a
   * duplicate leaves the set unchanged.
   */
  private void addPendingDownload(String url) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(url);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // NetworkChecker is initialised here, before any command can reach download or deleteFile,
    // which both query it.
    NetworkChecker.init(getApplicationContext());
    localBroadcaster = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O on. The id must match the one in
    // getNotificationBuilder. Low importance with no lights, vibration or badge keeps download
    // progress quiet, and secret visibility hides it on the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String description = getString(R.string.audio_manager_notification_channel);
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel mChannel = new NotificationChannel("audio_cache", description, importance);
      // Configure the notification channel.
      mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      mChannel.setShowBadge(false);
      mChannel.enableLights(false);
      mChannel.enableVibration(false);
      notificationManager.createNotificationChannel(mChannel);
    }
    // The field initialiser already built a map, so this only replaces a missing map or the shared
    // EMPTY_MAP. The status listener is attached in both cases so that item changes are broadcast.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
      cacheMap = new AudioCacheMap(mapListener);
    }
    cacheMap.statusListener = itemListener;

    // Each receiver is created and registered at most once per instance, and onDestroy unregisters
    // and clears it. Each filter lists exactly the actions its receiver handles.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixrolix.music.smratdev.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.ixrolix.music.smratdev.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.ixrolix.music.smratdev.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.ixrolix.music.smratdev.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.ixrolix.music.smratdev.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
        localBroadcaster.registerReceiver(downloaderReceiver, filter);
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixrolix.music.smratdev.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.ixrolix.music.smratdev.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.ixrolix.music.smratdev.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcaster.registerReceiver(saverReceiver, filter);
        // No save is in flight at startup. The empty name differs from any real file name, so
        // startSave accepts the first request.
        savingFile = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixrolix.music.smratdev.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.ixrolix.music.smratdev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.ixrolix.music.smratdev.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.ixrolix.music.smratdev.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcaster.registerReceiver(loaderReceiver, filter);
        loadingFile = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixrolix.music.smratdev.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.ixrolix.music.smratdev.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.ixrolix.music.smratdev.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcaster.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  /**
   * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFile when no
   * file name extra is given. SAVE_CACHE with ONLY_IF_CHANGED is skipped unless
   * hasChangesSinceSave is true. START and SET_ITEM have empty branches and only get the service
   * started. START_NOT_STICKY means the system does not recreate the service after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.ixrolix.music.smratdev.AudioCache.action.START")) {
    } else if (action.equals("com.ixrolix.music.smratdev.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.ixrolix.music.smratdev.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
        filename = currentFile;
      }
      boolean onlyIfChanged = intent.getBooleanExtra("com.ixrolix.music.smratdev.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasChangesSinceSave())
        saveCache(filename);
    } else if (action.equals("com.ixrolix.music.smratdev.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.ixrolix.music.smratdev.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
        filename = currentFile;
      }
      loadCache(filename);
    } else if (action.equals("com.ixrolix.music.smratdev.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.ixrolix.music.smratdev.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.ixrolix.music.smratdev.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.ixrolix.music.smratdev.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.ixrolix.music.smratdev.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixrolix.music.smratdev.extra.AUTOPLAY_INTENT");
      // The sender gets no direct result. Outcomes arrive later as local broadcasts from the
      // receivers.
      download(fromUri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.ixrolix.music.smratdev.AudioCache.action.DELETE")) {
      String fromUri = intent.getStringExtra("com.ixrolix.music.smratdev.extra.FROM_URI");
      deleteFile(fromUri);
    }
    return Service.START_NOT_STICKY;
  }

  // ==================================== Receivers
  // ==========================================
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Each receiver field is non-null while its receiver is registered.
   */
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * In-process broadcast manager used for every helper reply and every broadcast this service
   * sends. It is null until onCreate sets it.
   */
  LocalBroadcastManager localBroadcaster;

  /**
   * Static, so maps outlive a single service instance within the process. Null until the first
   * registration.
   */
  private static Map<String, AudioCacheMap> sCacheMaps;

  /**
   * Name of the cache file that cacheMap stands for. download stamps it on each request, and
   * downloader replies carrying a different name are handled as belonging to another file.
   */
  String currentFile = "";

  /**
   * URIs still awaiting a completion reply, or null when there are none.
   */
  private Set<String> pendingDownloads;
  /**
   * Number of downloads started by download. Each completion reply for a pending URI lowers it. It
   * is clamped at zero, and reaching zero triggers a save and leaves the foreground.
   */
  private int activeDownloads;

  /**
   * File the saver is writing, or empty. It blocks a second save of the same file until a reply
   * clears it.
   */
  private String savingFile;
  /**
   * File the loader is reading, or empty. loadCache uses it to skip a duplicate load, and the
   * loader receiver uses it to match CANCELLED and error replies.
   */
  private String loadingFile;
  /**
   * A load to start after the running save ends. Every saver outcome starts it and then clears it.
   */
  private String pendingLoadFile = "";
  /**
   * Wall-clock milliseconds. lastChangeTime is stamped by item status changes and by loads, and
   * lastSaveTime takes saveStartTime when a save succeeds. hasChangesSinceSave compares the two.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  private long saveStartTime;

  private NotificationManager notificationManager;
  /**
   * Created lazily by getNotificationBuilder and reused for the foreground and progress
   * notifications.
   */
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Handles saver replies. A reply whose file name differs from savingFile is ignored. Each
   * matching outcome clears savingFile so the next save can begin, and then starts any load queued
   * in pendingLoadFile. Only success moves lastSaveTime.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixrolix.music.smratdev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.ixrolix.music.smratdev.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          // The save counts from its start, so a status change or load made while the saver wrote
          // still makes hasChangesSinceSave true.
          lastSaveTime = saveStartTime;
          // Re-broadcasts success under the service's own SAVED action with the same file name.
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.ixrolix.music.smratdev.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.ixrolix.music.smratdev.extra.FILENAME", filename);
          localBroadcaster.sendBroadcast(savedIntent);
          savingFile = "";
          // if a new load operation was pending, start it now
          if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
            // If that file is already loading, loadCache does nothing and leaves pendingLoadFile
            // set, so the next line is what clears it in that case.
            loadCache(pendingLoadFile);
            pendingLoadFile = "";
          }
        }
      } else if ("com.ixrolix.music.smratdev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.ixrolix.music.smratdev.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          // A cancelled save is reported with its file name. The error branch instead sends a bare
          // error whose FILE extra is empty.
          broadcastCancelled(filename);
          savingFile = "";
          // if a new load operation was pending, start it now
          if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
            loadCache(pendingLoadFile);
            pendingLoadFile = "";
          }
        }
      } else if ("com.ixrolix.music.smratdev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.ixrolix.music.smratdev.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastError();
          savingFile = "";
          // if a new load operation was pending, start it now
          if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
            loadCache(pendingLoadFile);
            pendingLoadFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles loader replies. A plain LOADED reply for currentFile calls setCurrentFile with merging
   * on and ends the load. A MERGE_AND_DELETE reply instead folds the active map into the map
   * registered under the loaded name, makes that map active under currentFile, deletes the loaded
   * file and marks it not found. Plain failures are reported only when they match loadingFile.
   * Merge errors are silent, and FILE_NOT_FOUND during a merge still marks the file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixrolix.music.smratdev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.ixrolix.music.smratdev.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra("com.ixrolix.music.smratdev.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            if (filename != null && filename.length() > 0) {
              // merge the loaded file into the current map and delete it
              if (!filename.equals(currentFile)) {
                // With no map registered under the loaded name there is nothing to merge, and the
                // reply is dropped.
                AudioCacheMap cache = getCacheMap(filename);
                if (cache != null) {
                  cache.deleteListener = mapListener;
                  cache.statusListener = itemListener;
                  // if another map is currently active, merge its items
                  if (cache != cacheMap && cacheMap != null) {
                    // The active map is passed to mergeFrom on the loaded map, and the loaded map
                    // then becomes the active one.
                    cache.mergeFrom(cacheMap);
                  }
                  cacheMap = cache;
                  // replace the registered cache map
                  registerCache(currentFile, cacheMap);
                  // delete the file
                  File file = getFileStreamPath(filename);
                  // getFileStreamPath resolves the name inside the app's private files directory.
                  // Deletion is handed to FileDeleteTask, and its callback ignores the result.
                  String path = file.getAbsolutePath();
                  if (file.exists()) {
                    FileDeleteTask delete = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                      @Override
                      public void onDeleted(boolean success) {
                        // nothing to do
                      }
                    });
                    delete.execute(path);
                  }
                  // don't try to load the file again
                  markNotFound(AudioCacheService.this, filename);
                  if (filename != null && filename.length() > 0 && sCacheMaps != null) {
                    // forget the map registered under the merged file's name
                    sCacheMaps.remove(filename);
                  }
                  // Stamping the change time makes the next saveIfChanged write the merged map
                  // under currentFile, where it was just registered.
                  lastChangeTime = System.currentTimeMillis();
                  broadcastLoaded(filename);
                }
              }
            }
          } else {
            // Replies for any name other than currentFile are ignored, so a load that finishes
            // after a switch to another file does not replace the active map.
            if (filename.equals(currentFile)) {
              // Adopts the map registered under this name and merges the previous map's items into
              // it. If no map is registered, setCurrentFile makes a new one and starts another
              // load.
              setCurrentFile(filename, true);
              // if a new load was queued, remove it
              if (filename.equals(pendingLoadFile))
                pendingLoadFile = "";
              // A finished load counts as a change, so the next saveIfChanged writes the merged
              // result.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFile = "";
            }
          }
        }
      } else if ("com.ixrolix.music.smratdev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.ixrolix.music.smratdev.extra.FILENAME");
        // Only the load being tracked is reported. Stale cancellations are ignored.
        if (filename != null && filename.equals(loadingFile)) {
          broadcastCancelled(filename);
          loadingFile = "";
        }
      } else if ("com.ixrolix.music.smratdev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.ixrolix.music.smratdev.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.ixrolix.music.smratdev.extra.MERGE_AND_DELETE", false);
        if (mergeAndDelete) {
          // don't try to load the file again
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      } else if ("com.ixrolix.music.smratdev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.ixrolix.music.smratdev.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.ixrolix.music.smratdev.extra.MERGE_AND_DELETE", false);
        // Errors from a merge load are neither reported nor allowed to touch loadingFile.
        if (!mergeAndDelete) {
          if (filename != null && filename.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles downloader replies. Each reply carries the cache file name its request was started
   * for, and it is applied to cacheMap when that name is currentFile or when cacheMap already
   * holds the URI. DOWNLOADED, CANCELLED and ERROR end tracking of a pending URI and lower
   * activeDownloads. At zero, the map is saved if it changed and the foreground notification is
   * removed. A DOWNLOADED reply for another file is also forwarded to the updater service.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename = intent.getStringExtra("com.ixrolix.music.smratdev.extra.AUDIO_CACHE_FILENAME");
      // download stamps each request with the currentFile of that moment. After a switch of files,
      // replies to older requests no longer count as current.
      boolean isCurrent = (filename != null && filename.equals(currentFile));
      if ("com.ixrolix.music.smratdev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.ixrolix.music.smratdev.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // A reply for another file still updates this map when the map already lists the same
          // source URI.
          if (isCurrent || cacheMap.hasItem(fromUri)) {
            String filepath = intent.getStringExtra("com.ixrolix.music.smratdev.extra.TO_PATH");
            cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
            addPendingDownload(fromUri);
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.ixrolix.music.smratdev.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.ixrolix.music.smratdev.extra.FROM_URI", fromUri);
            downloadingIntent.putExtra("com.ixrolix.music.smratdev.extra.TO_PATH", filepath);
            localBroadcaster.sendBroadcast(downloadingIntent);
          }
        }
      } else if ("com.ixrolix.music.smratdev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.ixrolix.music.smratdev.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrent || cacheMap.hasItem(fromUri)) {
            String filepath = intent.getStringExtra("com.ixrolix.music.smratdev.extra.TO_PATH");
            cacheMap.setPinned(fromUri, true);
            cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.ixrolix.music.smratdev.extra.AUTOPLAY", false);
            // The autoplay intent is sent from the reply, after the file is recorded as
            // downloaded. A cancelled PendingIntent is ignored.
            if (autoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixrolix.music.smratdev.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }
            // isPending is read before the URI leaves the set, because removing it first would
            // make isPendingDownload false. A reply for the current file counts as pending even
            // when this instance never queued the URI.
            boolean isPending = isCurrent || isPendingDownload(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(fromUri, filepath);
            // Example: after two downloads start, activeDownloads is 2. The first DOWNLOADED reply
            // makes it 1 and nothing more happens. The second makes it 0, which runs saveIfChanged
            // and stopForeground(true) and removes the progress notification.
            if (isPending) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // Runs even when the URI was applied to cacheMap above, so both this map and the other
          // file record the download.
          if (!isCurrent) {
            // update the item in the other cache file as well
            String filepath = intent.getStringExtra("com.ixrolix.music.smratdev.extra.TO_PATH");
            if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && filepath != null
                && !filepath.isEmpty()) {
              // All extras of the downloader reply, autoplay ones included, are copied first. The
              // file name, key and path are put afterwards and override any copied extras with the
              // same names.
              Intent updateIntent = new Intent("com.ixrolix.music.smratdev.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                  getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                Bundle extras = intent.getExtras();
                updateIntent.putExtras(extras);
              }
              updateIntent.putExtra("com.ixrolix.music.smratdev.extra.AUDIO_CACHE_FILENAME", filename);
              updateIntent.putExtra("com.ixrolix.music.smratdev.extra.KEY", fromUri);
              updateIntent.putExtra("com.ixrolix.music.smratdev.extra.PATH", filepath);
              ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
            }
          }
        }
      } else if ("com.ixrolix.music.smratdev.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.ixrolix.music.smratdev.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrent || cacheMap.hasItem(fromUri)) {
            long progress = intent.getLongExtra("com.ixrolix.music.smratdev.extra.PROGRESS_BYTES", 0L);
            long total = intent.getLongExtra("com.ixrolix.music.smratdev.extra.TOTAL_BYTES", 0L);
            String filepath = intent.getStringExtra("com.ixrolix.music.smratdev.extra.TO_PATH");
            String displayName = "";
            // Shows only the last path segment. For example, /data/cache/song.mp3 shows song.mp3,
            // a path using backslashes falls back to that separator, and a name with neither
            // separator is shown whole.
            if (filepath != null) {
              displayName = filepath;
              char slash = '/';
              int pos = filepath.lastIndexOf(slash);
              if (pos < 0) {
                slash = '\\';
                pos = filepath.lastIndexOf(slash);
              }
              if (pos >= 0) {
                displayName = displayName.substring(pos + 1);
              }
            }
            NotificationCompat.Builder builder = getNotificationBuilder();
            builder.setContentText(displayName);
            builder.setProgress((int) total, (int) progress, false);
            Notification notification = builder.build();
            // Uses the same id as the foreground notification started in download, so each
            // progress update replaces that notification instead of adding another.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.ixrolix.music.smratdev.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.ixrolix.music.smratdev.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrent || cacheMap.hasItem(fromUri)) {
            // Unlike the DOWNLOADED branch, removal from pendingDownloads happens here only for
            // pending URIs, and no cancellation broadcast is sent.
            cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
            boolean isPending = isCurrent || isPendingDownload(fromUri);
            if (isPending) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      } else if ("com.ixrolix.music.smratdev.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.ixrolix.music.smratdev.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrent || cacheMap.hasItem(fromUri)) {
            cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
            // A non-empty downloader message goes out in the FILE extra of an ERROR broadcast.
            // Without a message, a bare error with an empty FILE is sent.
            String msg = intent.getStringExtra("com.ixrolix.music.smratdev.extra.ERROR_MESSAGE");
            if (msg != null && msg.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.ixrolix.music.smratdev.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra("com.ixrolix.music.smratdev.extra.FILE", msg);
              localBroadcaster.sendBroadcast(errorIntent);
            } else
              broadcastError();
            boolean isPending = isCurrent || isPendingDownload(fromUri);
            if (isPending) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Handles updater replies for downloads that belong to another cache file, keyed by the source
   * URI in the KEY extra. Success sends autoplay if requested and always broadcasts DOWNLOADED.
   * Each outcome for a pending URI ends its tracking and lowers activeDownloads, and at zero the
   * map is saved if changed and the service leaves the foreground.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixrolix.music.smratdev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromUri = intent.getStringExtra("com.ixrolix.music.smratdev.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          String filepath = intent.getStringExtra("com.ixrolix.music.smratdev.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.ixrolix.music.smratdev.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixrolix.music.smratdev.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          if (isPendingDownload(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            // The DOWNLOADED broadcast goes out before the counter drops, so listeners hear of the
            // file before any save starts.
            broadcastDownloaded(fromUri, filepath);
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(fromUri, filepath);
          }
        }
      } else if ("com.ixrolix.music.smratdev.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.ixrolix.music.smratdev.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          if (isPendingDownload(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.ixrolix.music.smratdev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.ixrolix.music.smratdev.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          if (isPendingDownload(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Reports a cancelled save or load of the named cache file.
   */
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.ixrolix.music.smratdev.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixrolix.music.smratdev.extra.FILENAME", filename);
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * Reports that the named cache file was loaded, or merged into the active map.
   */
  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.ixrolix.music.smratdev.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixrolix.music.smratdev.extra.FILENAME", filename);
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * Reports a finished download with its source URI and local path. Sent by both the downloader
   * and the updater receivers.
   */
  final void broadcastDownloaded(String fromUri, String filepath) {
    Intent intent = new Intent();
    intent.setAction("com.ixrolix.music.smratdev.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixrolix.music.smratdev.extra.FROM_URI", fromUri);
    intent.putExtra("com.ixrolix.music.smratdev.extra.TO_PATH", filepath);
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * Reports a removed cached file. Sent from deleteFile's callback and from the map delete
   * listener.
   */
  final void broadcastDeleted(String fromUri, String filepath) {
    Intent intent = new Intent();
    intent.setAction("com.ixrolix.music.smratdev.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixrolix.music.smratdev.extra.FROM_URI", fromUri);
    intent.putExtra("com.ixrolix.music.smratdev.extra.TO_PATH", filepath);
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * ERROR broadcast that carries both a message and the URI in FILE.
   */
  final void broadcastErrorMessage(String fromUri, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.ixrolix.music.smratdev.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixrolix.music.smratdev.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.ixrolix.music.smratdev.extra.FILE", fromUri);
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * ERROR broadcast with no details. FILE is an empty string, so receivers that read it get a
   * non-null value.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.ixrolix.music.smratdev.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixrolix.music.smratdev.extra.FILE", "");
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * Receivers are unregistered first, so no helper reply can reach state that is being torn down.
   * Any unsaved changes are then saved, and the listeners are detached so that the map, which may
   * remain in sCacheMaps, no longer calls back into this instance.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      localBroadcaster.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcaster.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      localBroadcaster.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      localBroadcaster.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // savingFile was just cleared, so this save starts even if a save of the same file is already
    // running.
    saveIfChanged();
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  /**
   * A status listener that broadcasts item status changes
   */
  private AudioCacheController.StatusListener itemListener = new AudioCacheController.StatusListener() {
    @Override
    public void onStatusChanged(String key, CacheItem.Status status) {
      // Each item status change counts as an unsaved change. The STATUS_CHANGE broadcast carries
      // the status enum name and the item key in FILE, and the optional statusListener is told
      // afterwards.
      lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.ixrolix.music.smratdev.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.ixrolix.music.smratdev.extra.STATUS", status.name());
      intent.putExtra("com.ixrolix.music.smratdev.extra.FILE", key);
      localBroadcaster.sendBroadcast(intent);
      // notify listeners too
      if (statusListener != null)
        statusListener.onStatusChanged(key, status);
    }
  };

  /**
   * Turns the map's delete results into DELETED broadcasts, or into an error message naming the
   * path. It is given to each map this service creates or adopts.
   */
  private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

    @Override
    public void onDelete(String key, String path, boolean success) {
      if (success)
        broadcastDeleted(key, path);
      else
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    }

  };

  /**
   * Optional second listener, told of each status change after the broadcast. Null means it is
   * skipped.
   */
  private AudioCacheController.StatusListener statusListener;

  /**
   * The active map. It is replaced whenever another file's map is adopted and set to null in
   * onDestroy, which is why the public accessors check for null.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

  /**
   * Switches the active map to the one for filename. A registered map is adopted, gets this
   * service's listeners and, when mergeCurrent is set, is passed the old map through mergeFrom.
   * Otherwise a new empty map is registered and a load is started. currentFile changes in both
   * cases.
   */
  final void setCurrentFile(String filename, boolean mergeCurrent) {
    AudioCacheMap cache = getCacheMap(filename);
    if (cache == null) {
      cacheMap = new AudioCacheMap(mapListener);
      cacheMap.statusListener = itemListener;
      registerCache(filename, cacheMap);
      // currentFile is set below, so the LOADED reply for this name passes the check in the loader
      // receiver.
      loadCache(filename);
    } else {
      cache.deleteListener = mapListener;
      cache.statusListener = itemListener;
      if (mergeCurrent && cacheMap != null && cache != cacheMap) {
        cache.mergeFrom(cacheMap);
      }
      cacheMap = cache;
    }
    currentFile = filename;
  }

  /**
   * Starts the loader for filename unless that file is already loading, and ignores null or empty
   * names. loadingFile is set before the loader starts so that replies can be matched, and a
   * queued load of the same file is cleared because it is now running.
   */
  final void loadCache(String filename) {
    if (filename != null && filename.length() > 0) {
      if (!filename.equals(loadingFile)) {
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.ixrolix.music.smratdev.extra.FILENAME", filename);
        loadingFile = filename;
        startService(loadIntent);
        // if a new load operation was pending, clear it
        if (filename.equals(pendingLoadFile))
          pendingLoadFile = "";
      }
    }
  }

  /**
   * Always saves the active map. Giving a name other than currentFile writes the active map's
   * items under that name.
   */
  final void saveCache(String filename) {
    startSave(filename, cacheMap);
  }

  /**
   * Downloads a source file into the local cache
   * 
   * @param fromUri
   *          the URI to download from
   * @param overwrite
   *          download again even if the file is already cached
   * @param autoplay
   *          whether the autoplay intent is sent once downloaded
   * @param autoplayIntent
   *          the intent to send when autoplay is requested
   * @return true if the file is cached, queued or already downloading
   */
  public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    // A URI that is already pending returns true at once, so a repeated request starts neither a
    // second download nor another increment of activeDownloads.
    if (isPendingDownload(fromUri)) {
      return true;
    }
    if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
      // With overwrite off, a cached entry whose file still exists is marked READY and reported as
      // ALREADY_IN_CACHE. If the file is gone, the code falls through and downloads it again.
      if (!overwrite && cacheMap.isCached(fromUri)) {
        String filepath = cacheMap.getFilePath(fromUri);
        File file = new File(filepath);
        if (file.exists()) {
          cacheMap.setStatus(fromUri, CacheItem.Status.READY);
          Intent cachedIntent = new Intent();
          cachedIntent.setAction("com.ixrolix.music.smratdev.AudioCache.broadcast.ALREADY_IN_CACHE");
          cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          cachedIntent.putExtra("com.ixrolix.music.smratdev.extra.FROM_URI", fromUri);
          cachedIntent.putExtra("com.ixrolix.music.smratdev.extra.TO_PATH", filepath);
          localBroadcaster.sendBroadcast(cachedIntent);
          return true;
        }
      }
      if (NetworkChecker.isAvailable()) {
        // Show a progress bar while waiting for the file to be downloaded
        NotificationCompat.Builder builder = getNotificationBuilder();
        builder.setContentText("");
        Notification notification = builder.build();
        // The counter rises before the downloader starts, so each completion reply for this URI
        // has a matching increment to take back.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
        // mkdirs creates a missing cache directory, and an existing directory is left as it is.
        // Its result is not checked.
        File cacheDir = new File(cacheMap.getDirectory());
        cacheDir.mkdirs();
        // A fresh path is generated and stored in the map before the downloader starts. TO_PATH
        // then reads it back from the map.
        String filepath = cacheMap.generateFilePath(fromUri);
        cacheMap.setPath(fromUri, filepath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.ixrolix.music.smratdev.extra.FROM_URI", fromUri);
        String cachedFilePath = cacheMap.getFilePath(fromUri);
        downloadIntent.putExtra("com.ixrolix.music.smratdev.extra.TO_PATH", cachedFilePath);
        downloadIntent.putExtra("com.ixrolix.music.smratdev.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.ixrolix.music.smratdev.extra.AUTOPLAY", autoplay);
        // The current file name travels with the request and comes back in every downloader reply,
        // where it tells current replies from replies for other files.
        downloadIntent.putExtra("com.ixrolix.music.smratdev.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra("com.ixrolix.music.smratdev.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
          downloadIntent.putExtra("com.ixrolix.music.smratdev.extra.AUTOPLAY_INTENT", autoplayIntent);
        downloadIntent.putExtra("com.ixrolix.music.smratdev.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.ixrolix.music.smratdev.extra.UNACCEPTABLE_MIME_TYPES",
            unacceptableTypes);
        startService(downloadIntent);
        // Marking the URI pending makes later calls for it return at the first check until a
        // completion reply removes it.
        addPendingDownload(fromUri);
        return true;
      }
    }
    // False when there is no active map, the URI is empty, or no network is available; only a
    // started download raises activeDownloads and goes to the foreground.
    return false;
  }

  /**
   * Keeps an existing cached copy and sends no autoplay intent.
   */
  public final boolean download(String fromUri) {
    return download(fromUri, false, false, null);
  }

  /**
   * Deletes the cached file and notifies the listeners with a deleted
   * broadcast
   */
  public final boolean deleteFile(String fromUri) {
    // Returns false without an active map, a non-empty URI, an available network and a cached
    // entry. An existing file is deleted through FileDeleteTask, and the item is unpinned and set
    // READY only in its success callback. If the file is already gone, the item is updated at once
    // and no DELETED broadcast is sent. An empty stored path returns true without changes.
    if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isAvailable()) {
      if (cacheMap.isCached(fromUri)) {
        String path = cacheMap.getFilePath(fromUri);
        if (path != null && path.length() > 0) {
          File file = new File(path);
          if (file.exists()) {
            FileDeleteTask delete = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
              @Override
              public void onDeleted(boolean success) {
                if (success) {
                  cacheMap.setPinned(fromUri, false);
                  cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                  broadcastDeleted(fromUri, path);
                } else {
                  broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }
              }
            });
            delete.execute(path);
            return true;
          } else {
            cacheMap.setPinned(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Checks for null on both the set and the URI before the lookup.
   */
  final boolean isPendingDownload(String fromUri) {
    return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
  }

  /**
   * Each accessor below forwards to the active map. When there is none, the checks give false,
   * getFilePath an empty string and getCacheItem CacheItem.empty(), and the setters do nothing.
   */
  public final boolean hasItem(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.hasItem(fromUri);
    }
    return false;
  }

  public final boolean isCached(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.isCached(fromUri);
    }
    return false;
  }

  public final String getFilePath(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.getFilePath(fromUri);
    }
    return "";
  }

  /**
   * Falls back to CacheItem.empty() instead of null, so callers after onDestroy still get an item.
   */
  public final CacheItem getCacheItem(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.getItem(fromUri);
    }
    return CacheItem.empty();
  }

  /**
   * Status set through the map reaches itemListener, which stamps lastChangeTime and broadcasts
   * STATUS_CHANGE.
   */
  public final void setStatus(String fromUri, CacheItem.Status status) {
    if (cacheMap != null) {
      cacheMap.setStatus(fromUri, status);
    }
  }

  public final void setProgress(String fromUri, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(fromUri, progress);
    }
  }

  public final void setPinned(String fromUri, boolean pinned) {
    if (cacheMap != null) {
      cacheMap.setPinned(fromUri, pinned);
    }
  }

}
