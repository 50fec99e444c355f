/*
 * Drives Audio585920_PlaylistManager by calling its onHandleIntent directly on a Robolectric-built
 * service, then collects the local broadcasts that follow through Broadcasts, which keeps each
 * action's last segment plus any STATUS extra. The first test starts AudioService with a play
 * request that carries a pending load intent. It runs the load that the player fires, expands the
 * playlist from resource arrays and saves it, then checks that the waiting player plays the
 * requested track and that a later load restores the same items. The second test expects a
 * truncated file to fail loading and a CANCEL to end the next load.
 */
package com.ixrolix.music.smratdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class Audio585920_PlaylistManagerTest {
    private static final String NAMESPACE = "com.ixrolix.music.smratdev.Audio585920.PlaylistManager.";
    /**
     * Extras use a shorter prefix than actions and broadcasts: it has no Audio585920 segment.
     */
    private static final String EXTRA = "com.ixrolix.music.smratdev.PlaylistManager.extra.";
    private static final String FILENAME = "Audio585920_playlist.json";
    private static final String PLAY_EXTRA = "com.ixrolix.music.smratdev.extra.";
    private static final String ID = "Audio585920/playlist_1024707_872899_585920";

    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts sent;
    private ServiceController<Audio585920_PlaylistManager> controller;

    @Before
    public void setUp() {
        // Only the STATUS extra is appended, so an entry reads like "PLAYLIST_NOT_LOADED
        // NOT_FOUND", or just "PLAYLIST_SAVED" when that extra is absent.
        sent = new Broadcasts(new String[] {EXTRA + "STATUS"}, NAMESPACE + "broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR");
        controller = Robolectric.buildService(Audio585920_PlaylistManager.class).create();
    }

    /**
     * Runs the intent synchronously on the test thread, bypassing startCommand; take then idles
     * the main looper so that queued broadcasts arrive before the list is returned.
     */
    private List<String> handle(Intent intent) {
        controller.get().onHandleIntent(intent);
        return sent.take();
    }

    /** As Audio585920.loadPlaylist builds it. */
    private Intent load(String filename) {
        Intent intent = new Intent(NAMESPACE + "action.LOAD", null, app, Audio585920_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // One day, 86,400,000 ms, as the maximum age of the file to load.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        return intent;
    }

    @Test
    public void screenStartExpandsSavesAndLoadsTheTracksForTheWaitingPlayer() throws Exception {
        StreamServer server = StreamServer.start();
        // Every data source reports a 3000 ms duration with no preparation delay, so play requests
        // reach Playing at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // With the file gone, the first load can only report NOT_FOUND.
        app.deleteFile(FILENAME);
        // a play as the screen's download-and-play builds it, before any playlist is loaded
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        Intent play = new Intent("com.ixrolix.music.smratdev.audio.action.PLAY", null, app, AudioService.class);
        // Index 4 is the fifth track, which the expansion below titles "Second song".
        play.putExtra(PLAY_EXTRA + "TRACK_INDEX", 4);
        play.putExtra(PLAY_EXTRA + "PLAYER_TYPE", 0);
        play.putExtra(PLAY_EXTRA + "PLAYLIST_ID", ID);
        // The player receives the load intent wrapped in a PendingIntent (request code 1, flags
        // 0), so it can start the manager itself when it lacks a playlist.
        play.putExtra(PLAY_EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio585920_PlaylistManager.createLoadIntent(app, FILENAME), 0));
        player.onStartCommand(play, 0, 1);
        // A non-zero load state shows the player is waiting for a playlist instead of playing.
        assertNotEquals(0, player.playlistLoadState);

        // The next started service is the load intent that the player fired, and it finds no file.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(shadowOf(app).getNextStartedService()));

        // as Audio585920.expandPlaylistFromResource builds it
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = ID;
        builder.type = Playlist.Type.AUTOMATIC;
        Audio585920_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent expand = new Intent(NAMESPACE + "action.EXPAND", null, app, Audio585920_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio585920_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio585920_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio585920_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio585920_track_types);
        expand.putExtra(EXTRA + "FILENAME", FILENAME);
        // Saving after expanding writes FILENAME, so two broadcasts are expected, in this order.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand));
        assertEquals(PlaylistStatus.SAVED, Audio585920_PlaylistManager.getStatus(app));

        Playlist expanded = Audio585920_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("Tone", "Remote track", "Live radio", "First song", "Second song"),
                expanded.items.stream().map(item -> item.title).collect(Collectors.toList()));
        // The expected URL points at the stub server started above.
        assertEquals(server.url("/second.ogg"), expanded.getTrackUrl(4));
        assertEquals("Audio585920", expanded.folder);
        // the waiting player got the expanded list and plays the track that it was asked for
        assertEquals(expanded, player.getPlaylist());
        assertEquals("Second song", player.getNowPlayingText());
        assertEquals(AudioService.State.Playing, player.getState());

        // With no current playlist, the load below must rebuild the items from the saved file.
        Audio585920_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(load(FILENAME)));
        assertEquals(expanded.items, Audio585920_PlaylistManager.getCurrentPlaylist().items);
    }

    @Test
    public void unreadableFileAndCancelEndTheLoad() throws Exception {
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // Writes truncated JSON, so parsing fails and the load reports ERROR_LOADING instead
            // of NOT_FOUND.
            out.write("{\"id\":".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(load("broken.json")));

        // CANCEL goes through startCommand rather than handle; the next handled load is then
        // expected to report the cancellation instead of a load result.
        controller.withIntent(new Intent(NAMESPACE + "action.CANCEL", null, app, Audio585920_PlaylistManager.class)).startCommand(0, 1);
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), handle(load(FILENAME)));
    }
}
