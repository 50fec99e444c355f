package com.ixrolix.music.smratdev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists one intent at a time, and reports
 * results as local broadcasts and a status in shared preferences.
 */
public class Audio585920_PlaylistManager
  extends IntentService
{
  /**
   * Actions and broadcasts use this prefix; getActionPrefix exposes it to receivers.
   */
  private static final String NAMESPACE = "com.ixrolix.music.smratdev.Audio585920.PlaylistManager";
  // extras use a different prefix than actions and broadcasts
  private static final String EXTRA_NAMESPACE = "com.ixrolix.music.smratdev.PlaylistManager";
  
  /**
   * Static, so the loaded playlist outlives each service instance and is shared with later EXPAND
   * and SAVE intents.
   */
  private static Playlist currentPlaylist;
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcaster;
  private volatile Playlist.Store playlistLoader;
  private volatile Playlist.Expander playlistExpander;
  private volatile PlaylistStatus status;
  
  static Intent createLoadIntent(Context paramContext, String paramString) {
    Intent localIntent = new Intent(NAMESPACE + '.' + "action.LOAD", null, paramContext, 
      Audio585920_PlaylistManager.class);
    localIntent.putExtra(EXTRA_NAMESPACE + '.' + "extra.FILENAME", paramString);
    // 0 disables the age check in loadPlaylist, so intents built here never report STALE.
    localIntent.putExtra(EXTRA_NAMESPACE + '.' + "extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  public Audio585920_PlaylistManager() {
    super("Audio585920_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }
  
  private Playlist loadPlaylist(String paramString, long paramLong) {
    Playlist localPlaylist = null;
    this.playlistLoader = new Playlist.Store();
    if (this.playlistLoader != null) {
      try {
        long l1 = System.currentTimeMillis();
        this.playlistLoader.load(this, paramString);
        if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.state == Playlist.Store.State.FAILED)) {
          if (this.playlistLoader.state == Playlist.Store.State.FAILED) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return localPlaylist;
        }

        // Age of the stored playlist; a negative value, meaning a timestamp in the future, is also
        // treated as stale.
        long l2 = l1 - this.playlistLoader.timestamp;
        // A maxAge of 0 or less accepts any age.
        if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong))) {
          setStatus(PlaylistStatus.STALE);
          localPlaylist = null;
        } else {
        	Playlist.Store tPL = this.playlistLoader;
        	localPlaylist = new Playlist(tPL, this, (byte) 0);
	        setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(localPlaylist);
        }
      }
      catch (FileNotFoundException localFileNotFoundException) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException) {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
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
    // A loader created for saving is not cancelled here, so a save is not marked cancelled while
    // it writes.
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
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null) {
      String str1 = paramIntent.getAction();
      if ((NAMESPACE + '.' + "action.LOAD").equals(str1)) {
        setStatus(PlaylistStatus.LOADING);
        String str2 = paramIntent.getStringExtra(EXTRA_NAMESPACE + '.' + "extra.FILENAME");
        // Without this extra the maximum age is one day (86,400,000 ms).
        long l1 = paramIntent.getLongExtra(EXTRA_NAMESPACE + '.' + "extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str2 == null) || ("".equals(str2))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str2, null);
        } else {
          Playlist localPlaylist1 = loadPlaylist(str2, l1);
          // A cancel flagged on the service, loader or expander wins over a successful load, and
          // no PLAYLIST_LOADED is sent.
          if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(str2, null);
          } else if (localPlaylist1 != null) {
        	Intent localIntent1 = null;
			if (localPlaylist1 != null) {
              localIntent1 = new Intent();
              localIntent1.setAction(NAMESPACE + '.' + "broadcast.PLAYLIST_LOADED");
              localIntent1.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist1;
              localIntent1.putExtra(EXTRA_NAMESPACE + '.' + "extra.FILENAME", str2);
              localIntent1.putExtra(EXTRA_NAMESPACE + '.' + "extra.PLAYLIST_ID", localPlaylist1.id);
              this.localBroadcaster.sendBroadcast(localIntent1);
        	}
          } else {
            Intent localIntent1 = new Intent();
            localIntent1.setAction(NAMESPACE + '.' + "broadcast.PLAYLIST_NOT_LOADED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            // Receivers get the status left by loadPlaylist, such as STALE or NOT_FOUND.
            localIntent1.putExtra(EXTRA_NAMESPACE + '.' + "extra.STATUS", status.name());
            localIntent1.putExtra(EXTRA_NAMESPACE + '.' + "extra.FILENAME", str2);
            this.localBroadcaster.sendBroadcast(localIntent1);
          }
        }
      }
      else if ((NAMESPACE + '.' + "action.EXPAND").equals(str1)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist2 = currentPlaylist;
        if (localPlaylist2 != null) {
          String str2 = localPlaylist2.id;
          // Missing resource ids default to 0, which getStringArray cannot resolve.
          int i = paramIntent.getIntExtra(EXTRA_NAMESPACE + '.' + "extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra(EXTRA_NAMESPACE + '.' + "extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra(EXTRA_NAMESPACE + '.' + "extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra(EXTRA_NAMESPACE + '.' + "extra.TRACK_TYPES_RES_ID", 0);
          String str3 = paramIntent.getStringExtra(EXTRA_NAMESPACE + '.' + "extra.FILENAME");
          // Saving after expansion requires both the flag and a filename that isn't empty.
          boolean bool = (!"".equals(str3)) && (paramIntent.getBooleanExtra(EXTRA_NAMESPACE + '.' + "extra.SAVE_AFTER_EXPANDING", false));
          Object localObject1 = null;

          if (this.cancelled) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, localPlaylist2.id);
              return;
          } else if (localPlaylist2 != null) {
            Resources localResources = getResources();
            if (localResources != null) {
              this.playlistExpander = new Playlist.Expander(localPlaylist2.id, localPlaylist2.title);
              if (this.playlistExpander != null) {
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                this.playlistExpander.description = localPlaylist2.description;
                this.playlistExpander.genre = localPlaylist2.genre;
                this.playlistExpander.author = localPlaylist2.author;
                this.playlistExpander.artwork = localPlaylist2.artwork;
                localObject1 = playlistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
            }
          }
          // Cancellation during expansion is checked before success, so a cancelled expander never
          // replaces currentPlaylist.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str2);
          } else if (localObject1 != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded((Playlist)localObject1);
            if (localObject1 != null) {
              Intent localIntent1 = new Intent();
              localIntent1.setAction(NAMESPACE + '.' + "broadcast.PLAYLIST_EXPANDED");
              localIntent1.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces currentPlaylist before the broadcast is sent, so
              // receivers that read it see the new one.
              currentPlaylist = (Playlist)localObject1;
              localIntent1.putExtra(EXTRA_NAMESPACE + '.' + "extra.PLAYLIST_ID", ((Playlist)localObject1).id);
              this.localBroadcaster.sendBroadcast(localIntent1);
            }
            if (bool) {
              savePlaylist((Playlist)localObject1, str3);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str2);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ((NAMESPACE + '.' + "action.SAVE").equals(str1)) {
        setStatus(PlaylistStatus.SAVING);
        Playlist localPlaylist2 = currentPlaylist;
        String str2 = paramIntent.getStringExtra(EXTRA_NAMESPACE + '.' + "extra.FILENAME");
        savePlaylist(localPlaylist2, str2);
      } else if ((NAMESPACE + '.' + "action.CANCEL").equals(str1));
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is handled here instead of in onHandleIntent because IntentService queues intents;
    // this runs at once while an earlier intent is still running.
    if ((paramIntent != null) && ((NAMESPACE + '.' + "action.CANCEL").equals(paramIntent.getAction()))) {
      this.cancelled = true;
      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.Store.State.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
  
  /**
   * Writes the playlist to a private app file; a null playlist or an empty or null name reports
   * ERROR_SAVING.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString) {
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces the loader field, so onDestroy and cancel act on this save store from here on.
    this.playlistLoader = new Playlist.Store(paramPlaylist);
    if (this.playlistLoader == null) {
      return;
    }
    try {
      this.playlistLoader.state = Playlist.Store.State.RUNNING;
      DataOutputStream localDataOutputStream = null;
      try {
        localDataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(paramString, 0)));
        this.playlistLoader.writeTo(localDataOutputStream);
        this.playlistLoader.state = Playlist.Store.State.DONE;
      }
      catch (IOException localIOException2) {
        this.playlistLoader.state = Playlist.Store.State.FAILED;
        throw localIOException2;
      }
      finally {
        if (localDataOutputStream != null) {
          try {
            localDataOutputStream.flush();
          }
          catch (IOException localIOException3) {
            throw localIOException3;
          }
          finally {
            localDataOutputStream.close();
          }
        }
      }
      setStatus(PlaylistStatus.SAVED);
      Intent localIntent = new Intent();
      localIntent.setAction(NAMESPACE + '.' + "broadcast.PLAYLIST_SAVED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      localIntent.putExtra(EXTRA_NAMESPACE + '.' + "extra.FILENAME", paramString);
      this.localBroadcaster.sendBroadcast(localIntent);
      // A successful save returns here; falling through means an IOException.
      return;
    }
    catch (IOException localIOException1) {
      localIOException1.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  private void broadcastError(String paramString1, String paramString2) {
    Intent localIntent = new Intent();
    localIntent.setAction(NAMESPACE + '.' + "broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // The status set just before this call is what receivers read.
    localIntent.putExtra(EXTRA_NAMESPACE + '.' + "extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra(EXTRA_NAMESPACE + '.' + "extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra(EXTRA_NAMESPACE + '.' + "extra.PLAYLIST_ID", paramString2);
    }
    this.localBroadcaster.sendBroadcast(localIntent);
  }
  
  /**
   * Stores the status under "STATUS" so other components can read it via getStatus without
   * binding; commit writes synchronously on the worker thread.
   */
  private void setStatus(PlaylistStatus paramStatus) {
    this.status = paramStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences(NAMESPACE, 0);
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString("STATUS", paramStatus.name());
        localEditor.commit();
      }
    }
  }
  
  public static String getActionPrefix() {
    return NAMESPACE + '.';
  }
  
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper) {
    PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(NAMESPACE, 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      // valueOf throws if the stored name no longer matches a PlaylistStatus constant.
      localStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localStatus;
  }
  
  /**
   * EXPANDING counts as loading too.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper) {
    PlaylistStatus localStatus = getStatus(paramContextWrapper);
    return (localStatus == PlaylistStatus.LOADING) || (localStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus localStatus = getStatus(paramContextWrapper);
    return localStatus == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus localStatus = getStatus(paramContextWrapper);
    return (localStatus == PlaylistStatus.SAVING) || (localStatus == PlaylistStatus.EXPANDING);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist) {
    currentPlaylist = paramPlaylist;
  }
}
