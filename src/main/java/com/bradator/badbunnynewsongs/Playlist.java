/*
 * Holds one playlist's tracks as parallel string arrays turned into AudioItem objects, with a
 * current index and shuffle and repeat modes that decide which track comes next. A
 * PlaylistExpander gathers ids, modes and track arrays, adds further arrays on expand, and its
 * build produces the Playlist, drawing a shuffle order when SHUFFLE is set. PlaylistFile.write
 * saves the playlist and a timestamp as JSON. PlaylistFile.load reads that JSON back, and the
 * constructor taking a PlaylistFile rebuilds arrays, tracks, shuffle order and index from it, so
 * load must succeed first. Both nested helpers keep a volatile state that another thread can set
 * to CANCELLED to stop the work early.
 */
package com.bradator.badbunnynewsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one playlist with its play order, current index and modes. It is built from the
 * track resource arrays by a PlaylistExpander, and saved to and loaded from a JSON file by a
 * PlaylistFile.
 */
public class Playlist {
    /**
     * SHUFFLE makes playOrder follow shuffleOrder; SEQUENTIAL walks the tracks by index.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * These only change what happens when a track completes: ONE_TRACK replays it and ALL_TRACKS
     * wraps after the last one. A manual step wraps in every mode.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Saved and restored by name like the other modes; nothing in this class branches on it.
     */
    public enum Mode { AUTOMATIC, MANUAL }

    /** MANUAL: a next button; COMPLETED: a track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by every playlist and created lazily, so shuffle calls ensureInitialized before using
     * it.
     */
    private static Random random;

    public String playlistId;
    /**
     * isSameAs compares this key, and build falls back to it when no id is given.
     */
    public String playlistKey;
    public String name;
    public String ownerClassName;
    /**
     * Set by build to the part of the key before its first '/'; null when the key has no such
     * part.
     */
    public String folderPath;
    public Mode mode = Mode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Written to the file by name only when it is not null.
     */
    public PlaylistExpander.ExpandState expandState;
    /**
     * These four arrays are parallel by track index; buildTracks reads them, and the last three
     * may be shorter or null, which reads as "".
     */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    /**
     * Entry i is built from entry i of the arrays, so a track's index here matches its index
     * there.
     */
    public List<AudioItem> tracks = new ArrayList<>();
    /** The track indexes in shuffled play order; used while shuffleMode is SHUFFLE. */
    public List<Integer> shuffleOrder;
    /**
     * Not written to the file, so a rebuilt playlist starts as Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no track is selected; setCurrentIndex keeps the value in the range -1 to size()-1.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** Rebuilds the playlist a PlaylistFile has read. */
    public Playlist(PlaylistFile file, Context context) throws IOException {
        // A missing mode, shuffleMode, repeatMode, tracks or track file throws JSONException, and
        // an unknown enum name throws IllegalArgumentException; both become the IOException below.
        try {
            JSONObject json = file.json;
            // org.json's put drops a key whose value is null, so a field that write saw as null is
            // absent here and comes back as null rather than "".
            playlistId = json.optString("id", null);
            playlistKey = json.optString("key", null);
            name = json.optString("name", null);
            ownerClassName = json.optString("owner", null);
            folderPath = json.optString("folder", null);
            // Enum names are read back exactly as write stored them with name().
            mode = Mode.valueOf(json.getString("mode"));
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            String expand = json.optString("expandState", null);
            // The key is absent when the saved expandState was null.
            expandState = expand == null ? null : PlaylistExpander.ExpandState.valueOf(expand);
            JSONArray items = json.getJSONArray("tracks");
            int count = items.length();
            files = new String[count];
            titles = new String[count];
            descriptions = new String[count];
            trackTypes = new String[count];
            // Only file is required for each track; the other fields default to "".
            for (int i = 0; i < count; i++) {
                JSONObject item = items.getJSONObject(i);
                files[i] = item.getString("file");
                titles[i] = item.optString("title", "");
                descriptions[i] = item.optString("description", "");
                trackTypes[i] = item.optString("type", "");
            }
            // Tracks must exist before the index is restored, because setCurrentIndex checks
            // against size(), which counts tracks.
            buildTracks();
            JSONArray order = json.optJSONArray("shuffleOrder");
            // A saved order is used only if its length matches the track count; otherwise
            // shuffleOrder stays null, and in SHUFFLE mode playOrder draws a new one.
            if (order != null && order.length() == count) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
            // An out-of-range saved index is ignored by setCurrentIndex, leaving -1.
            setCurrentIndex(json.optInt("currentIndex", -1));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable playlist: " + e.getMessage(), e);
        }
    }

    /**
     * Replaces tracks with one AudioItem per entry of files; each type string is handed to
     * AudioItem.Source.fromType.
     */
    void buildTracks() {
        tracks = new ArrayList<>();
        int count = files == null ? 0 : files.length;
        for (int i = 0; i < count; i++) {
            tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Source.fromType(at(trackTypes, i))));
        }
    }

    /**
     * For example, titles of length 2 read at i = 3 gives "" instead of throwing.
     */
    private static String at(String[] values, int i) {
        return (values != null && i < values.length && values[i] != null) ? values[i] : "";
    }

    /** Read from the bool resource playlist_expandable that ships with the app. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /** Creates the shared random source used for shuffling. */
    public static synchronized void ensureInitialized() {
        // Synchronized so that two first calls racing here still create a single Random.
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        // A null track list counts as empty.
        return tracks == null ? 0 : tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any other invalid value is ignored: with 3 tracks, setting 5 leaves the old index in
        // place.
        if (isValidIndex(index) || index == -1) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The cache key of a track: its URL, or its asset name. */
    public String getItemFileName(int index) {
        AudioItem item = getItem(index);
        // The item's url; null for an invalid index.
        return item == null ? null : item.url;
    }

    /** True for the track the player holds: the current one. */
    public boolean isItemReady(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The same playlist, even when loaded or expanded into another object, shares its key. */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null keys match only when they are the same object.
        return other != null && (other == this || (playlistKey != null && playlistKey.equals(other.playlistKey)));
    }

    /** Draws a new play order of all tracks. */
    public void shuffle() {
        ensureInitialized();
        List<Integer> order = new ArrayList<>();
        // Starts from the identity order 0 to size()-1, which Collections.shuffle then permutes in
        // place.
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * In SHUFFLE mode the stored order is reused unless it is missing or its length no longer
     * matches size(), such as after tracks were added, in which case a new order is drawn.
     * SEQUENTIAL builds a new identity list on every call.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. A completed track repeats under ONE_TRACK; past the
     * last track the list wraps for a manual step or under ALL_TRACKS, and otherwise ends: the
     * index stays and false is returned.
     */
    public boolean advance(AdvanceReason reason) {
        // An empty playlist returns false and leaves the index untouched.
        if (size() == 0) return false;
        // Only a completion repeats; a manual next still moves on. With no valid current index it
        // falls through and starts the order.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // indexOf gives the current track's place in the play order. For example, with order
        // [2,0,1] and current index 0, position is 1 + 1 = 2, so index 1 plays next. With index
        // -1, indexOf gives -1, so position 0 picks the first track.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // At the end a completed track stops play unless ALL_TRACKS is set, leaving the index
            // on the last track; a manual step falls through and wraps to position 0.
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping to the last. */
    public void moveToPrevious() {
        if (size() == 0) return;
        List<Integer> order = playOrder();
        // With order [2,0,1] and current index 2 at position 0, position becomes -1, so the last
        // entry, index 1, is chosen. With index -1, indexOf gives -1, position becomes -2, and
        // that also picks the last entry.
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position < 0 ? order.size() - 1 : position);
    }

    /** Reads and writes a playlist as JSON in an app-private file. */
    public static class PlaylistFile {
        /**
         * load moves through LOADING to COMPLETED or FAILED; CANCELLED is set from outside to stop
         * a read.
         */
        public enum FileState { LOADING, SAVING, COMPLETED, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel set from another thread is seen by the read loop in load.
         */
        public volatile FileState state;
        /**
         * Read from the file: the time at which write ran.
         */
        public long timestampMillis;
        /**
         * The parsed document, set by load and read by the Playlist constructor.
         */
        JSONObject json;
        /**
         * The playlist that write saves; null when the no-argument constructor is used for
         * loading.
         */
        private final Playlist playlist;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** Throws FileNotFoundException when the file is absent, IOException when unreadable. */
        public void load(Context context, String fileName) throws IOException {
            // getFileStreamPath resolves the name within the app's private files folder. If the
            // file is absent, FileInputStream throws FileNotFoundException, and state stays
            // LOADING.
            state = FileState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(context.getFileStreamPath(fileName))) {
                byte[] buffer = new byte[8192];
                int n;
                // Cancellation is checked after each read of up to 8192 bytes.
                while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled load returns without an exception and leaves json unset by this call.
            if (isCancelled()) return;
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing timestamp is also a JSONException, so that case ends as FAILED too.
                timestampMillis = json.getLong("timestamp");
                state = FileState.COMPLETED;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Unreadable playlist file " + fileName, e);
            }
        }

        /** Writes the playlist with the time of writing, which sets the file's age. */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // The time of writing, which load later reads back as timestampMillis.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.playlistId);
                json.put("key", playlist.playlistKey);
                json.put("name", playlist.name);
                json.put("owner", playlist.ownerClassName);
                json.put("folder", playlist.folderPath);
                json.put("mode", playlist.mode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                if (playlist.expandState != null) json.put("expandState", playlist.expandState.name());
                // -1 is saved when no track is selected; the constructor restores it as -1.
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    JSONObject item = new JSONObject();
                    item.put("file", track.url);
                    item.put("title", track.title);
                    item.put("description", track.description);
                    // Any source other than ASSET or LIVE_STREAM is saved as "file".
                    item.put("type", track.source == AudioItem.Source.ASSET ? "asset"
                            : track.source == AudioItem.Source.LIVE_STREAM ? "stream" : "file");
                    items.put(item);
                }
                json.put("tracks", items);
                // The order is saved even in SEQUENTIAL mode, so it survives switching modes.
                if (playlist.shuffleOrder != null) json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                // The whole document goes out in one UTF-8 write; out is neither flushed nor
                // closed here.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /** Builds a playlist from the track arrays; expand adds arrays to those it starts from. */
    public static class PlaylistExpander {
        /**
         * state tracks a run of expand, while expandState is the value copied into the built
         * Playlist.
         */
        public enum ExpandState { PENDING, EXPANDING, EXPANDED, FROM_RESOURCES, CANCELLED }

        public String playlistId;
        public String playlistKey;
        public String name;
        public Mode mode = Mode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public ExpandState expandState;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        /**
         * Volatile so that cancel, called from another thread, is seen by expand between its
         * steps.
         */
        public volatile ExpandState state = ExpandState.PENDING;

        public PlaylistExpander(Context context) {
            // No id or key is set, so build leaves both null and isSameAs matches such a playlist
            // only by identity.
            name = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }

        /** The id is the playlist's key, so an expanded playlist stays the same playlist. */
        public PlaylistExpander(String id, String name) {
            this.playlistId = id;
            this.playlistKey = id;
            this.name = name;
        }

        /**
         * The arrays are kept as given, without copying.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before the start leaves the arrays and both states unchanged.
            if (isCancelled()) return this;
            state = ExpandState.EXPANDING;
            // concat makes new arrays with the added entries after the old ones, for example 3
            // files plus 2 gives 5.
            setTracks(concat(this.files, files), concat(this.titles, titles),
                    concat(this.descriptions, descriptions), concat(this.trackTypes, trackTypes));
            // If a cancel arrives while the arrays are joined, they stay merged, but state remains
            // CANCELLED and expandState is not set.
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
                expandState = ExpandState.EXPANDED;
            }
            return this;
        }

        /**
         * Null counts as empty, so null and ["a"] gives ["a"]; the result is never null.
         */
        private static String[] concat(String[] first, String[] second) {
            int a = first == null ? 0 : first.length;
            int b = second == null ? 0 : second.length;
            String[] result = new String[a + b];
            if (a > 0) System.arraycopy(first, 0, result, 0, a);
            if (b > 0) System.arraycopy(second, 0, result, a, b);
            return result;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /** The folder of asset tracks is the key's first part: "A/list" keeps assets in A/. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistKey = playlistKey;
            playlist.playlistId = playlistId != null ? playlistId : playlistKey;
            playlist.name = name;
            playlist.mode = mode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.expandState = expandState;
            // indexOf > 0 means a key that starts with '/' sets no folder; "A/B/list" gives "A".
            if (playlistKey != null && playlistKey.indexOf('/') > 0) {
                playlist.folderPath = playlistKey.substring(0, playlistKey.indexOf('/'));
            }
            // The built playlist shares these arrays with the expander rather than copying them.
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.buildTracks();
            // A SHUFFLE playlist gets a fresh order; a SEQUENTIAL one leaves shuffleOrder null.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
