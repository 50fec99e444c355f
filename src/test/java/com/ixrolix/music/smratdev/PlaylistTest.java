/*
 * Tests how Playlist moves between tracks and how its expander builds one. Movement at both ends
 * is checked for each repeat mode. Shuffle mode is checked to walk a shuffled order of indices.
 * The expander is checked to keep a remote playlist entry it cannot fetch, and to yield null once
 * cancelled.
 */
package com.ixrolix.music.smratdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of size asset tracks named 0.ogg, 1.ogg and so on. One array is passed as
     * all three string arrays, and a size of zero gives an empty playlist.
     */
    private static Playlist playlist(int size) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "Audio585920/test";
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = i + ".ogg";
            types[i] = "asset";
        }
        builder.setTracks(files, files, files, types);
        return builder.build();
    }

    @Test
    public void movesStopOrWrapAtBothEndsByRepeatMode() {
        Playlist p = playlist(3);
        // Starting at index 0, the first moveToPrevious still returns true and keeps the index at
        // 0. A second call returns false.
        assertTrue(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // Under the default repeat mode, index 2 is the last of three tracks, so neither a manual
        // nor an automatic advance moves on.
        assertFalse(p.moveToNext(Playlist.AdvanceType.MANUAL));
        assertFalse(p.moveToNext(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());

        // ONE_TRACK repeats only on an automatic advance, which returns true and keeps index 2. A
        // manual step past the end still fails, while stepping back from 2 reaches 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.moveToNext(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.moveToNext(Playlist.AdvanceType.MANUAL));
        assertTrue(p.moveToPrevious());
        assertEquals(1, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways, from 2 forward to 0 and from 0 back to 2. An empty playlist
        // still cannot advance, even manually.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.moveToNext(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
        assertFalse(playlist(0).moveToNext(Playlist.AdvanceType.MANUAL));
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrderOfAllTracks() {
        Playlist p = playlist(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // The order must be a permutation of the indices 0 to 4.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(p.shuffleOrder));
        List<Integer> visited = new ArrayList<>();
        // Automatic advances follow shuffleOrder until moveToNext returns false. The first call
        // lands on the order's first entry, so all five indices are collected in order.
        while (p.moveToNext(Playlist.AdvanceType.AUTOMATIC)) {
            visited.add(p.getCurrentIndex());
        }
        assertEquals(p.shuffleOrder, visited);
        p.moveToPrevious();
        // After the walk the current index is the order's last entry (position 4), so one step
        // back lands on position 3.
        assertEquals(p.shuffleOrder.get(3), (Integer) p.getCurrentIndex());

        // an order made for fewer tracks is made again for all of them
        p.items.add(new AudioItem("5.ogg", null, null, AudioItem.Type.ASSET));
        p.moveToNext(Playlist.AdvanceType.MANUAL);
        // A set of six distinct values means the rebuilt order covers indices 0 to 5.
        assertEquals(6, new HashSet<>(p.shuffleOrder).size());
    }

    @Test
    public void unfetchableRemotePlaylistStaysAsItIs() throws Exception {
        // The server answers 404 for this path, so the playlist entry cannot be expanded.
        String missing = StreamServer.start().url("/missing.m3u");
        Playlist p = new Playlist.Expander("Audio585920/test", "Test")
                .addTracks(new String[] {"tone.ogg", missing}, new String[] {"Tone", "Gone"}, new String[0],
                        new String[] {"asset", "playlist"}).build();
        // The unfetched entry stays as one item with its own URL and the PLAYLIST type, so the
        // size is 2.
        assertEquals(2, p.size());
        assertEquals(missing, p.getTrackUrl(1));
        assertEquals(AudioItem.Type.PLAYLIST, p.getItem(1).type);

        Playlist.Expander cancelled = new Playlist.Expander("Audio585920/test", "Test");
        // Cancelling before build makes build return null instead of a playlist.
        cancelled.cancel();
        assertNull(cancelled.build());
    }
}
