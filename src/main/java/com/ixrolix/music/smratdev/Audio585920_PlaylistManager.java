/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a field and in private shared preferences, so other components can read progress through the
 * static getStatus helpers without binding to the service. The static currentPlaylist is shared
 * between runs: LOAD and EXPAND store it, while EXPAND and SAVE read it, so one of those or
 * setCurrentPlaylist must come first. CANCEL is handled in onStartCommand on the main thread and
 * flags the running store or expander through volatile fields that the worker checks.
 */
package com.ixrolix.music.smratdev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio585920_PlaylistManager
  extends IntentService
{
  /**
   * Each action and broadcast is this prefix plus a dot and a suffix such as action.LOAD;
   * getActionPrefix returns the same prefix for receivers.
   */
  private static final String NAMESPACE = "com.ixrolix.music.smratdev.Audio585920.PlaylistManager";
  // extras use a different prefix than actions and broadcasts
  private static final String EXTRA_NAMESPACE = "com.ixrolix.music.smratdev.PlaylistManager";
  
  /**
   * Static, so the last loaded or expanded playlist outlives this service instance and stays
   * visible to getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Set on the main thread by a CANCEL intent and read by the worker; nothing resets it, so it
   * holds for the rest of this service instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcaster;
  /**
   * Holds the store for the current load, or during a save the store being written; volatile
   * because onStartCommand and onDestroy change its state from the main thread.
   */
  private volatile Playlist.Store playlistLoader;
  private volatile Playlist.Expander playlistExpander;
  private volatile PlaylistStatus status;
  
  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist, so a load started this way
   * accepts a file of any age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(NAMESPACE + '.' + "action.LOAD", null, context, 
      Audio585920_PlaylistManager.class);
    intent.putExtra(EXTRA_NAMESPACE + '.' + "extra.FILENAME", filename);
    intent.putExtra(EXTRA_NAMESPACE + '.' + "extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  public Audio585920_PlaylistManager() {
    super("Audio585920_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }
  
  /**
   * Returns null on cancellation, failure, a missing file or a stale file, after setting the
   * matching status; only a fresh playlist is handed to AudioService.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    this.playlistLoader = new Playlist.Store();
    if (this.playlistLoader != null) {
      try {
        // The time is taken before loading, so the age does not include how long the load itself
        // takes.
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, filename);
        if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.state == Playlist.Store.State.FAILED)) {
          if (this.playlistLoader.state == Playlist.Store.State.FAILED) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }

        long age = now - this.playlistLoader.timestamp;
        // A negative age, meaning a timestamp later than now, also counts as stale. Example: a
        // one-day limit of 86400000 and a file saved two days ago give an age of 172800000, so the
        // result is STALE and null.
        if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
          setStatus(PlaylistStatus.STALE);
          playlist = null;
        } else {
          playlist = new Playlist(this.playlistLoader, this, (byte) 0);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch (FileNotFoundException e) {
        // FileNotFoundException is a kind of IOException, so it has to be caught first to produce
        // NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.localBroadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // While saving, this field holds the store being written, and its state is left as it is;
    // otherwise a pending or running load is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && 
      (this.playlistLoader != null) && ((this.playlistLoader.state == Playlist.Store.State.PENDING) || (this.playlistLoader.state == Playlist.Store.State.RUNNING))) {
      this.playlistLoader.state = Playlist.Store.State.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.Expander.State.PENDING) || (this.playlistExpander.state == Playlist.Expander.State.RUNNING))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      // Actions are matched by their full string; an unknown action falls through with no status
      // change.
      if ((NAMESPACE + '.' + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_NAMESPACE + '.' + "extra.FILENAME");
        // Without this extra the maximum age is one day.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_NAMESPACE + '.' + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // An empty or missing filename fails at once with ERROR_LOADING, without touching the file
        // system.
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // The cancel flags are checked after loading, so a CANCEL that arrives mid-load turns
          // any result into CANCELLED_LOADING.
          if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            Intent broadcast = null;
            if (playlist != null) {
              broadcast = new Intent();
              broadcast.setAction(NAMESPACE + '.' + "broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_NAMESPACE + '.' + "extra.FILENAME", filename);
              broadcast.putExtra(EXTRA_NAMESPACE + '.' + "extra.PLAYLIST_ID", playlist.id);
              this.localBroadcaster.sendBroadcast(broadcast);
            }
          } else {
            Intent broadcast = new Intent();
            broadcast.setAction(NAMESPACE + '.' + "broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status name, such as STALE or NOT_FOUND, tells the receiver why nothing was
            // loaded.
            broadcast.putExtra(EXTRA_NAMESPACE + '.' + "extra.STATUS", status.name());
            broadcast.putExtra(EXTRA_NAMESPACE + '.' + "extra.FILENAME", filename);
            this.localBroadcaster.sendBroadcast(broadcast);
          }
        }
      }
      else if ((NAMESPACE + '.' + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          // Each of these four extras must name a string-array resource; the four arrays go
          // together to addTracks.
          int filesResId = intent.getIntExtra(EXTRA_NAMESPACE + '.' + "extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra(EXTRA_NAMESPACE + '.' + "extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_NAMESPACE + '.' + "extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_NAMESPACE + '.' + "extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra(EXTRA_NAMESPACE + '.' + "extra.FILENAME");
          // A missing filename still passes the empty-string test, and savePlaylist then fails it
          // with ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_NAMESPACE + '.' + "extra.SAVE_AFTER_EXPANDING", false));
          Playlist expandedPlaylist = null;

          if (this.cancelled) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlist.id);
              return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              this.playlistExpander = new Playlist.Expander(playlist.id, playlist.title);
              if (this.playlistExpander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.playlistExpander.description = playlist.description;
                this.playlistExpander.genre = playlist.genre;
                this.playlistExpander.author = playlist.author;
                this.playlistExpander.artwork = playlist.artwork;
                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // This is checked after build, so a CANCEL during expansion wins over a built result.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(NAMESPACE + '.' + "broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra(EXTRA_NAMESPACE + '.' + "extra.PLAYLIST_ID", expandedPlaylist.id);
              this.localBroadcaster.sendBroadcast(broadcast);
            }
            // Saving runs only after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
            // before PLAYLIST_SAVED or an error.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ((NAMESPACE + '.' + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_NAMESPACE + '.' + "extra.FILENAME");
        savePlaylist(playlist, filename);
      } else if ((NAMESPACE + '.' + "action.CANCEL").equals(action));
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so cancellation reaches a worker
    // already busy with another intent; the CANCEL intent itself then does nothing in
    // onHandleIntent.
    if ((intent != null) && ((NAMESPACE + '.' + "action.CANCEL").equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.Store.State.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, as when nothing has been loaded yet, or a null or empty filename ends with
    // ERROR_SAVING.
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Reuses the loader field, which is why onDestroy leaves its state alone while the status is
    // SAVING.
    this.playlistLoader = new Playlist.Store(playlist);
    if (this.playlistLoader == null) {
      return;
    }
    try {
      this.playlistLoader.state = Playlist.Store.State.RUNNING;
      DataOutputStream output = null;
      try {
        // openFileOutput in private mode replaces any earlier file of the same name in the app's
        // files directory.
        output = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
        this.playlistLoader.writeTo(output);
        this.playlistLoader.state = Playlist.Store.State.DONE;
      }
      catch (IOException e) {
        this.playlistLoader.state = Playlist.Store.State.FAILED;
        // Rethrown so the outer catch skips the SAVED broadcast and reports ERROR_SAVING.
        throw e;
      }
      finally {
        if (output != null) {
          try {
            output.flush();
          }
          catch (IOException e) {
            throw e;
          }
          finally {
            // Close runs even when flush throws.
            output.close();
          }
        }
      }
      setStatus(PlaylistStatus.SAVED);
      Intent broadcast = new Intent();
      broadcast.setAction(NAMESPACE + '.' + "broadcast.PLAYLIST_SAVED");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_NAMESPACE + '.' + "extra.FILENAME", filename);
      this.localBroadcaster.sendBroadcast(broadcast);
      return;
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * The status extra comes from the field, so callers set the status first; the filename and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(NAMESPACE + '.' + "broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_NAMESPACE + '.' + "extra.STATUS", this.status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_NAMESPACE + '.' + "extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_NAMESPACE + '.' + "extra.PLAYLIST_ID", playlistId);
    }
    this.localBroadcaster.sendBroadcast(broadcast);
  }
  
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences(NAMESPACE, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so a getStatus call made after this sees the new value.
        editor.commit();
      }
    }
  }
  
  public static String getActionPrefix() {
    return NAMESPACE + '.';
  }
  
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(NAMESPACE, MODE_PRIVATE);
    // Without a stored value the status stays UNKNOWN.
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    // Expansion counts as loading here.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
}
