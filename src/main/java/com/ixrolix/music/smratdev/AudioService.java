package com.ixrolix.music.smratdev;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with a MediaPlayer (asset tracks from assets/&lt;folder&gt;/,
 * remote files and live streams by URL), driven by start intents and the bound player screen, and
 * tells of its state, track and position in local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.ixrolix.music.smratdev.audio.action.";
    private static final String EXTRA = "com.ixrolix.music.smratdev.extra.";
    private static final String BROADCAST = "com.ixrolix.music.smratdev.broadcast.";

    /** The live service, which the playlist manager's static calls hand loaded playlists to. */
    private static volatile WeakReference<AudioService> live = new WeakReference<>(null);

    /** Non-zero while a PLAY waits for the playlist that its PLAYLIST_LOAD_INTENT loads. */
    public volatile int playlistLoadState;

    /**
     * Playlist hand-overs may come from other threads; posting here runs them on the main thread
     * with the player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private int playerType;
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    /** Hands the service a playlist that the manager has loaded, which it plays if it waits for it. */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** Hands the service a playlist that the manager has expanded, which it plays if it waits for it. */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist arrived) {
        // Weak, so the static reference doesn't keep a destroyed service alive. With no service,
        // or a null playlist, the hand-over is dropped.
        final AudioService service = live.get();
        if (service != null && arrived != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistArrived(arrived);
                }
            });
        }
    }

    private void onPlaylistArrived(Playlist arrived) {
        // Only the playlist a PLAY waits for is taken. Any other list, or any list once the wait
        // has ended, is ignored.
        if (playlistLoadState != 0 && ObjectUtils.areEqual(arrived.id, pendingPlaylistId)) {
            setPlaylist(arrived);
            playlistLoadState = 0;
            if (autoPlay) {
                autoPlay = false;
                // autoPlay is cleared before playing. If setAutoPlay(false) came during the load,
                // the list is still taken but nothing plays.
                play(pendingTrackIndex);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The latest created service becomes the live one.
        live = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        release();
        // Cleared only while it still points here, so a newer service isn't unhooked.
        if (live.get() == this) {
            live = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Any start intent may change the player type; without the extra, the previous type
            // stays.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            if (getActionPlay().equals(action)) {
                onPlay(intent);
            } else if (getActionPause().equals(action)) {
                pause();
            } else if (getActionStop().equals(action)) {
                stop();
            } else if (getActionNext().equals(action)) {
                if (playlist != null && playlist.moveToNext(Playlist.AdvanceType.MANUAL)) {
                    start(playlist.getCurrentIndex());
                }
            } else if (getActionPrevious().equals(action)) {
                if (playlist != null && playlist.moveToPrevious()) {
                    start(playlist.getCurrentIndex());
                }
            }
        }
        // Not sticky: if the system kills the service, it isn't recreated until another start
        // comes.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist that the service doesn't hold sends its PLAYLIST_LOAD_INTENT and
     * waits for the list; any other plays its TRACK_INDEX at once.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // Loads only when the named list differs from the one held. A PLAY for the held list, or
        // one without a load intent, plays at once.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            playlistLoadState = 1;
            autoPlay = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent ends the wait. The pending id then stays, but it is
                // ignored while the state is 0.
                playlistLoadState = 0;
                autoPlay = false;
            }
            return;
        }
        play(index);
    }

    /**
     * Plays the track at index; with no valid index it resumes when paused, else plays the current
     * (or first) track. The track already in the player only resumes when paused.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            if (state == State.Paused) {
                resume();
                return;
            }
            // Preparing or Playing with no valid index does nothing. When stopped with no current
            // track, the playlist moves to its first track by its own rules; with nothing to move
            // to, nothing plays.
            if (state != State.Stopped || (playlist.getCurrentItem() == null && !playlist.moveToNext(Playlist.AdvanceType.MANUAL))) {
                return;
            }
            index = playlist.getCurrentIndex();
        } else if (state != State.Stopped && AudioItem.isSame(item, currentItem)) {
            if (state == State.Paused) {
                resume();
            }
            return;
        }
        start(index);
    }

    private void start(int index) {
        // The old player goes first. Callbacks check mp == player, so a replaced player's events
        // are ignored.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // State and track broadcasts go out before the source is set, so a failure below is
        // followed by Stopped and an ERROR broadcast.
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset names are relative to the assets root: "folder/name", or just the name
                // when the playlist has no folder.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.url : currentItem.url);
                try {
                    // The offset and length select the asset's bytes inside the packed file.
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The player keeps its own reference to the data once setDataSource returns,
                    // so the descriptor can be closed right away.
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.url);
            }
            // Prepared asynchronously so a remote source doesn't block the main thread; onPrepared
            // starts playback.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w("AudioService", "Can't play " + currentItem.url, e);
            fail();
        }
    }

    private void fail() {
        // Taken before stop(), which clears the current track that the text comes from.
        String text = getNowPlayingText();
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, text)));
    }

    private void resume() {
        player.start();
        setState(State.Playing);
    }

    private void pause() {
        // Only a playing track pauses; a preparing one keeps preparing.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        release();
        currentItem = null;
        if (state != State.Stopped) {
            setState(State.Stopped);
            // The empty text is broadcast only when the state actually changes.
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
        }
        // The service stops itself whenever playback stops; a bound screen still keeps it alive.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Events of a released or replaced player are ignored.
        if (mp == player) {
            mp.start();
            setState(State.Playing);
        }
    }

    /** Plays the next track by the playlist's repeat and shuffle modes, or stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC)) {
                start(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so onCompletion is not called as well.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the state so that screens holding the list can read it.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the DEFAULT category, so receivers' filters must list it to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public String getActionPlay() {
        return ACTION + "PLAY";
    }

    public String getActionPause() {
        return ACTION + "PAUSE";
    }

    public String getActionStop() {
        return ACTION + "STOP";
    }

    public String getActionNext() {
        return ACTION + "NEXT";
    }

    public String getActionPrevious() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        // The new playlist takes on the current state; the current track and player are kept.
        playlist = newPlaylist;
        if (newPlaylist != null) {
            newPlaylist.playerState = state;
        }
    }

    /** The track in the player, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /** The current track's title, its URL when it has none, "" with no track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.url != null ? currentItem.url : "";
    }

    public State getState() {
        return state;
    }

    /** Playing, or preparing to. */
    public boolean isPlaying() {
        return state == State.Playing || state == State.Preparing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Playing a remote track. */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.isRemote();
    }

    /** Seeks the prepared track and broadcasts the new position; ignored with none. */
    public void seekTo(int positionMs) {
        if (state == State.Playing || state == State.Paused) {
            // A player exists only in Playing and Paused; a seek in Preparing or Stopped is
            // ignored.
            player.seekTo(positionMs);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", positionMs));
        }
    }

    /** The position in the prepared track in ms, -1 with none. */
    public int getCurrentPosition() {
        return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
    }

    /** The length of the prepared track in ms, -1 when unknown. */
    public int getDuration() {
        return state == State.Playing || state == State.Paused ? player.getDuration() : -1;
    }

    /** False drops a play that waits for a playlist to load. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, the answer is OFF.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** Sets the repeat mode of the service's playlist; ignored with none. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
