/*
 * Drives AudioService through startCommand with the intents the screen sends, and checks the
 * ordered local broadcasts, each with its STATE and NOW_PLAYING_TEXT extras appended by
 * Broadcasts. setUp gives every media source a 3000 ms duration and installs the screen's resource
 * playlist, zeroing playlistLoadState so that no load is awaited. The first test walks through
 * play, next, previous, seek, pause, resume, stop and replay. The second advances the simulated
 * clock past the ends of tracks to check each repeat mode.
 */
package com.ixrolix.music.smratdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BROADCAST = "com.ixrolix.music.smratdev.broadcast.";
    private static final String EXTRA = "com.ixrolix.music.smratdev.extra.";
    /**
     * State changes carry the state name and text changes carry the new text, so these prefixes
     * are completed with a space and that value.
     */
    private static final String PREPARING = "STATE_CHANGED Preparing", PLAYING = "STATE_CHANGED Playing", TEXT = "NOW_PLAYING_TEXT_CHANGED";

    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts sent;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        sent = new Broadcasts(new String[] {EXTRA + "STATE", EXTRA + "NOW_PLAYING_TEXT"}, BROADCAST,
                "STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR");
        // the screen's playlist when it holds no remote playlist
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio585920/playlist_1024707_872899_585920";
        Resources res = app.getResources();
        builder.setTracks(res.getStringArray(R.array.Audio585920_track_files), res.getStringArray(R.array.Audio585920_track_titles),
                res.getStringArray(R.array.Audio585920_track_descriptions), res.getStringArray(R.array.Audio585920_track_types));
        playlist = builder.build();
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
        // Zero marks no playlist load pending, so play requests act on this playlist at once.
        service.playlistLoadState = 0;
    }

    /** Sends an intent as the screen does and returns the broadcasts that follow. */
    private List<String> send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // -2 means no TRACK_INDEX extra is sent, as for next, previous, pause and stop.
        if (trackIndex != -2) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        return sent.take();
    }

    @Test
    public void playsTracksAndTellsOfThem() {
        service.setAutoPlay(false);
        // The expected order is Preparing, then the track change, then the new text, then Playing;
        // preparing is immediate because the preparation delay is 0.
        assertEquals(Arrays.asList(PREPARING, "TRACK_CHANGED", TEXT + " Tone", PLAYING), send(service.getActionPlay(), 0));
        // Track 0 plays locally, while track 1 is expected to stream.
        assertFalse(service.isStreaming());
        assertEquals(3000, service.getDuration());
        assertEquals(AudioService.State.Playing, playlist.playerState);

        assertEquals(Arrays.asList(PREPARING, "TRACK_CHANGED", TEXT + " Remote track", PLAYING), send(service.getActionNext(), -2));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        assertEquals("Remote track", service.getNowPlayingText());
        send(service.getActionPrevious(), -2);
        assertEquals("Tone", service.getCurrentItem().title);

        service.seekTo(1000);
        // A seek sends only POSITION_CHANGED, with no state change.
        assertEquals(Arrays.asList("POSITION_CHANGED"), sent.take());
        assertEquals(1000, service.getCurrentPosition());
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), send(service.getActionPause(), -2));
        // the play button sends the current index: the paused track resumes where it was
        assertEquals(Arrays.asList(PLAYING), send(service.getActionPlay(), playlist.getCurrentIndex()));
        assertEquals(1000, service.getCurrentPosition());
        // Stop clears the text, so the appended extra is empty and the entry ends with a space.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", TEXT + " "), send(service.getActionStop(), -2));
        assertFalse(service.hasCurrentTrack());
        // With no current track the duration is reported as -1.
        assertEquals(-1, service.getDuration());
        // PLAY with no index plays the current track again
        send(service.getActionPlay(), -2);
        assertEquals("Tone", service.getNowPlayingText());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        send(service.getActionPlay(), 3);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Idling for exactly one track length ends the track; ONE_TRACK keeps index 3 and playback
        // continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, completion stops the player and leaves the index on the track that
        // ended.
        send(service.getActionPlay(), 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(service.isStopped());
        assertEquals(3, playlist.getCurrentIndex());
    }
}
