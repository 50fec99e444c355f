package com.ixrolix.music.smratdev;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with a current track, and the shuffle and repeat modes that the moves between
 * tracks follow. Asset tracks live in assets/&lt;folder&gt;/, where folder is the part of the id
 * before '/'.
 */
public class Playlist {

    public enum Type { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL for a next or previous asked for by the user, AUTOMATIC for the end of a track. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String title;
    public String description;
    public String genre;
    public String author;
    public String artwork;
    public String folder;
    public Type type;
    public Builder.Source source;
    public String activityClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * shuffleOrder holds indices into items. move rebuilds it whenever its size differs from
     * items.
     */
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track. setCurrentIndex keeps it -1 or valid, but changing items directly
     * can leave it out of range.
     */
    private int currentIndex = -1;

    private Playlist(String id) {
        this.id = id;
        // The id "jazz/main" gives folder "jazz"; "main" and "/main" give no folder.
        int slash = id != null ? id.indexOf('/') : -1;
        folder = slash > 0 ? id.substring(0, slash) : null;
    }

    /** The playlist that store has loaded; the context and the flag are not needed to make it. */
    public Playlist(Store store, Context context, byte flags) {
        // store must hold a playlist, from load or from Store(Playlist); otherwise this throws
        // NullPointerException.
        this(store.playlist.id);
        Playlist loaded = store.playlist;
        name = loaded.name;
        title = loaded.title;
        description = loaded.description;
        genre = loaded.genre;
        author = loaded.author;
        artwork = loaded.artwork;
        type = loaded.type;
        source = loaded.source;
        activityClassName = loaded.activityClassName;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        // The item and order lists are shared with the loaded playlist, not copied, so a change to
        // one shows in the other.
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        // Taken as is, since fromJson already passed it through setCurrentIndex.
        currentIndex = loaded.currentIndex;
    }

    /** The class needs no set-up: callers may call this before comparing playlists. */
    public static void ensureInitialized() {
    }

    /** True when the app's track types hold a remote playlist, which EXPAND replaces by its entries. */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio585920_track_types)) {
            if (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index that is not valid leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false when there is no current track.
        return currentIndex != -1 && index == currentIndex;
    }

    /** Same playlist by id; null gives false. */
    public boolean matches(Playlist other) {
        // Two null ids count as the same playlist.
        return other != null && ObjectUtils.areEqual(id, other.id);
    }

    /** Makes a new random play order of all the tracks. */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Each call gives a new order, even for the same tracks.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track of the play order (shuffleOrder in SHUFFLE mode, else the list order)
     * and tells whether there is one: with no current track it is the first; ONE_TRACK stays on the
     * current track on AUTOMATIC advance only; at the end ALL_TRACKS wraps to the first, otherwise
     * the move stops and the current track stays.
     */
    public boolean moveToNext(AdvanceType advanceType) {
        // A manual next moves on as usual under ONE_TRACK, and so does an automatic one with no
        // current track.
        if (repeatMode == RepeatMode.ONE_TRACK && advanceType == AdvanceType.AUTOMATIC && currentIndex != -1) {
            return true;
        }
        return move(1);
    }

    /** Moves to the previous track of the play order: the mirror of a MANUAL moveToNext. */
    public boolean moveToPrevious() {
        return move(-1);
    }

    private boolean move(int step) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // The order is rebuilt only when its size no longer matches, for example after tracks were
        // added; a same-size order is kept.
        if (shuffled && shuffleOrder.size() != n) {
            shuffle();
        }
        // position is the place in the play order, not the item index. In SHUFFLE mode, a current
        // index missing from shuffleOrder gives -1.
        int position = currentIndex == -1 ? -1 : shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
        if (position == -1) {
            // With no current track, both directions start at the first track of the order.
            position = 0;
        } else if (position + step >= 0 && position + step < n) {
            position += step;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Wraps both ways: with 5 tracks, next from position 4 goes to 0, and previous from 0
            // goes to 4.
            position = step > 0 ? 0 : n - 1;
        } else {
            // The current track is left unchanged.
            return false;
        }
        // Maps the play position back to an item: with shuffleOrder [2, 0, 1], position 1 is item
        // 0.
        currentIndex = shuffled ? shuffleOrder.get(position) : position;
        return true;
    }

    /** The tracks of the four parallel track arrays; a missing title or description is null. */
    static ArrayList<AudioItem> tracksFrom(String[] files, String[] titles, String[] descriptions, String[] types) {
        ArrayList<AudioItem> tracks = new ArrayList<>();
        // files sets the count. titles and descriptions may be shorter, but types must be at least
        // as long as files.
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                    i < descriptions.length ? descriptions[i] : null, AudioItem.Type.parse(types[i])));
        }
        return tracks;
    }

    /**
     * Saves a playlist to, or loads one from, a private app file that holds it as JSON with the
     * time of the save.
     */
    public static class Store {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so a state set on another thread, such as CANCELLED, is seen by a running load.
         */
        public volatile State state = State.PENDING;
        public long timestamp;
        private Playlist playlist;

        public Store() {
        }

        public Store(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file name; throws FileNotFoundException when it is missing and IOException when
         * it can't be read or parsed. A cancel meanwhile leaves the state CANCELLED.
         */
        public void load(Context context, String name) throws IOException {
            // Cancelled before it starts: nothing is read and the state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                // Checked once after reading and before parsing; a cancel during parsing is not
                // noticed.
                if (isCancelled()) {
                    return;
                }
                fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist " + name, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /** Writes the playlist as JSON, stamped with the time of the save. */
        public void writeTo(DataOutputStream out) throws IOException {
            // The timestamp is set on the store even when the write then fails.
            timestamp = System.currentTimeMillis();
            try {
                // Raw UTF-8 bytes with no length prefix, so load can read the file to its end as
                // one JSON text.
                out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private JSONObject toJson() throws JSONException {
            Playlist p = playlist;
            // put with a null value leaves the key out, and optString(key, null) reads a missing
            // key back as null.
            JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", p.id).put("name", p.name)
                    .put("title", p.title).put("description", p.description).put("genre", p.genre)
                    .put("author", p.author).put("artwork", p.artwork).put("activityClassName", p.activityClassName)
                    .put("type", name(p.type)).put("source", name(p.source)).put("shuffleMode", name(p.shuffleMode))
                    .put("repeatMode", name(p.repeatMode)).put("currentIndex", p.currentIndex)
                    .put("shuffleOrder", new JSONArray(p.shuffleOrder));
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("album", item.album).put("artist", item.artist)
                        .put("shoutcast", item.shoutcast).put("type", name(item.type)));
            }
            return json.put("items", items);
        }

        private void fromJson(JSONObject json) throws JSONException {
            // id and timestamp are required; a missing one throws JSONException.
            Playlist p = new Playlist(json.getString("id"));
            timestamp = json.getLong("timestamp");
            p.name = json.optString("name", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.genre = json.optString("genre", null);
            p.author = json.optString("author", null);
            p.artwork = json.optString("artwork", null);
            p.activityClassName = json.optString("activityClassName", null);
            // A missing type or source, as written for null, reads back as null.
            p.type = json.has("type") ? Type.valueOf(json.getString("type")) : null;
            p.source = json.has("source") ? Builder.Source.valueOf(json.getString("source")) : null;
            // The modes, the order, the items and currentIndex are required. An unknown mode name
            // throws IllegalArgumentException.
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                p.shuffleOrder.add(order.getInt(i));
            }
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.shoutcast = o.optString("shoutcast", null);
                p.items.add(item);
            }
            // Set only after the items are added, so setCurrentIndex can check it; a stored index
            // past the end leaves no current track.
            p.setCurrentIndex(json.getInt("currentIndex"));
            // Replaced only after the whole parse succeeds, so a failed load keeps the previous
            // playlist.
            playlist = p;
        }

        /**
         * Null for a null enum, so put leaves the key out.
         */
        private static String name(Enum<?> value) {
            return value != null ? value.name() : null;
        }
    }

    /**
     * Builds a playlist from the track arrays, replacing each remote playlist (a .m3u or .pls of
     * type playlist) by the entries that it lists; one whose list can't be fetched stays as it is.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        public String description;
        public String genre;
        public String author;
        public String artwork;
        private final String id;
        private final String title;
        private final ArrayList<AudioItem> tracks = new ArrayList<>();
        /**
         * Case-insensitive: "File2=a.mp3" gives "File", "2" and "a.mp3".
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.addAll(tracksFrom(files, titles, descriptions, types));
            return this;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** The expanded playlist, or null when cancelled. */
        public Playlist build() {
            // Cancelled before it starts: returns null without fetching anything.
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist(id);
            playlist.title = title;
            playlist.description = description;
            playlist.genre = genre;
            playlist.author = author;
            playlist.artwork = artwork;
            for (AudioItem track : tracks) {
                // Checked between tracks. A fetch in progress is stopped through onProgress
                // instead.
                if (isCancelled()) {
                    return null;
                }
                // Only tracks of type PLAYLIST are fetched. A list that fetches but has no entries
                // removes the track altogether.
                ArrayList<AudioItem> entries = track.type == AudioItem.Type.PLAYLIST ? fetchEntries(track.url) : null;
                if (entries != null) {
                    playlist.items.addAll(entries);
                } else {
                    playlist.items.add(track);
                }
            }
            if (isCancelled()) {
                return null;
            }
            state = State.DONE;
            return playlist;
        }

        /** The entries of the remote list at url, or null when it can't be fetched. */
        private ArrayList<AudioItem> fetchEntries(String url) {
            File file = null;
            try {
                // Removed in finally on every path, including a cancel or a failure.
                file = File.createTempFile("playlist", ".tmp");
                FileFetcher.fetch(url, file, "audio/x-mpegurl, audio/mpegurl, audio/x-scpls, */*",
                        Collections.singletonList("text/html"), new FileFetcher.ProgressCallback() {
                            @Override
                            public int getMinProgressStep() {
                                // A cancel is noticed within about 8192 bytes of it.
                                return 8192;
                            }

                            @Override
                            public boolean onProgress(long bytesTransferred) {
                                return isCancelled();
                            }

                            @Override
                            public void setTotalBytes(long totalBytes) {
                            }
                        });
                // A stop inside fetch deletes the file and returns normally, so the cancel must be
                // checked again before reading the file.
                if (isCancelled()) {
                    return null;
                }
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                    return parse(reader);
                }
            } catch (IOException e) {
                // The error is only logged, and build then keeps the track as it was.
                Log.w("Playlist", "Can't expand " + url, e);
                return null;
            } finally {
                if (file != null) {
                    file.delete();
                }
            }
        }

        /**
         * Reads an m3u (one URL a line, titles from #EXTINF:length,title) or a pls ([playlist] with
         * File&lt;n&gt;= and Title&lt;n&gt;=) into URL tracks.
         */
        static ArrayList<AudioItem> parse(BufferedReader reader) throws IOException {
            ArrayList<AudioItem> entries = new ArrayList<>();
            // Null until a [playlist] line. After that line, plain lines are no longer taken as
            // m3u URLs.
            TreeMap<Long, AudioItem> plsEntries = null;
            String title = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                Matcher pls = PLS_LINE.matcher(line);
                if (line.equalsIgnoreCase("[playlist]")) {
                    plsEntries = new TreeMap<>();
                } else if (plsEntries != null && pls.matches()) {
                    // A TreeMap keyed by the number gives numeric order whatever the file order,
                    // so File10 comes after File2.
                    Long n = Long.valueOf(pls.group(2));
                    // The File and Title lines of one number merge into one entry in either order;
                    // a repeated line overwrites the earlier one.
                    if (!plsEntries.containsKey(n)) {
                        plsEntries.put(n, new AudioItem(null, null, null, AudioItem.Type.URL));
                    }
                    if (pls.group(1).equalsIgnoreCase("file")) {
                        plsEntries.get(n).url = pls.group(3).trim();
                    } else {
                        plsEntries.get(n).title = pls.group(3).trim();
                    }
                } else if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // "#EXTINF:123,Song" gives the title "Song", and a line without a comma gives
                    // none. The title goes to the next URL line only.
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (plsEntries == null && line.length() > 0 && !line.startsWith("#")) {
                    entries.add(new AudioItem(line, title, null, AudioItem.Type.URL));
                    title = null;
                }
            }
            if (plsEntries != null) {
                for (AudioItem entry : plsEntries.values()) {
                    // A Title line with no matching File line is dropped.
                    if (entry.url != null) {
                        entries.add(entry);
                    }
                }
            }
            // Any m3u entries read before [playlist] come first, then the pls entries in number
            // order.
            return entries;
        }
    }

    /** Builds a playlist from the track arrays as they are, or an empty one with just its id. */
    public static class Builder {
        public enum Source { RESOURCES }

        public String id;
        public Source source;
        public Type type;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final ArrayList<AudioItem> tracks = new ArrayList<>();

        /** The context is the caller's; building needs nothing from it. */
        public Builder(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Clearing first makes a second call replace the tracks instead of adding to them.
            tracks.clear();
            tracks.addAll(tracksFrom(files, titles, descriptions, types));
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id);
            playlist.source = source;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            // The list is new, so a later setTracks leaves this playlist alone, though the
            // AudioItem objects are shared. The playlist starts with no current track.
            playlist.items.addAll(tracks);
            return playlist;
        }
    }
}
