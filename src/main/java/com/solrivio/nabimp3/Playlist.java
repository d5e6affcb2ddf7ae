/*
 * Builder makes a playlist from the screen's resource arrays, PlaylistExpander does the same on a
 * worker thread while reading .m3u files into tracks, and PlaylistFile saves and restores a
 * playlist as JSON through toJson and readJson. Play order is kept apart from item order:
 * positionOf and trackAt map between them through shuffleOrder, which isShuffled rebuilds when its
 * size no longer matches the list. currentIndex holds a track index, never a play position, and -1
 * means no current track.
 */
package com.solrivio.nabimp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A list of AudioItems with a current index, a shuffle order and the repeat, shuffle and continue
 * modes. The screen's template, its expansion and a saved copy all carry the same id (the
 * expander name, such as "Audio188944/playlist_1"), which is what isSame compares. The part of
 * that name before the last slash is the asset folder of the ASSET tracks.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * AUTOMATIC plays on when a track completes.
     */
    public enum ContinueMode { AUTOMATIC }

    /**
     * MANUAL is a move asked for by the user (next or previous button); AUTOMATIC follows a track
     * that completed.
     */
    public enum MoveType { MANUAL, AUTOMATIC }

    /**
     * Copied one by one by the PlaylistFile constructor, toJson and readJson; a new field must be
     * added to all three to survive a save.
     */
    String id, title, description, category, author, version, callingClass, name, sourceName,
            folder;
    ShuffleMode shuffleMode;
    ContinueMode continueMode;
    RepeatMode repeatMode;
    PlaylistExpander.ExpandState expandState;
    ArrayList<AudioItem> items;
    /**
     * Track indexes in play order; it is used only in SHUFFLE mode but is kept and saved in
     * SEQUENTIAL too.
     */
    ArrayList<Integer> shuffleOrder;
    /**
     * Neither saved by toJson nor copied from a saved copy, so a restored playlist starts Stopped.
     */
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Private, so moves and setCurrentIndex go through the index checks; only the saved-copy
     * constructor and readJson set it directly.
     */
    private int currentIndex = -1;

    private Playlist() {
        // readJson and Builder.build append to this list, so both rely on it being created here.
        items = new ArrayList<>();
    }

    /**
     * Takes over the playlist that PlaylistFile.read parsed from the saved copy.
     */
    Playlist(PlaylistFile file, Context context) {
        Playlist saved = file.playlist;
        id = saved.id;
        title = saved.title;
        description = saved.description;
        category = saved.category;
        author = saved.author;
        version = saved.version;
        callingClass = saved.callingClass;
        name = saved.name;
        sourceName = saved.sourceName;
        folder = saved.folder;
        shuffleMode = saved.shuffleMode;
        continueMode = saved.continueMode;
        repeatMode = saved.repeatMode;
        expandState = saved.expandState;
        items = saved.items;
        shuffleOrder = saved.shuffleOrder;
        currentIndex = saved.currentIndex;
    }

    /**
     * Comparisons need nothing prepared: isSame looks only at the id and AudioItem compares by
     * value.
     */
    static void prepareCompare() {
    }

    /**
     * True when the screen's track types hold an entry that PlaylistExpander must resolve (a
     * playlist file), so the list is expanded by the manager rather than built on the spot.
     */
    static boolean isExpandable(Context context) {
        // A name that is not an AudioItem.Type makes valueOf throw IllegalArgumentException.
        String[] types = context.getResources().getStringArray(R.array.Audio188944_track_types);
        for (String type : types) {
            if (AudioItem.Type.valueOf(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * The screen's list in any of its forms: the same id, whatever the items or modes.
     */
    boolean isSame(Playlist other) {
        // A null id matches nothing, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    int size() {
        // A null list counts as empty, so size and the index checks do not throw.
        return (items != null) ? items.size() : 0;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no current track (-1).
     */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // -1 never matches, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track in play order (shuffleOrder in SHUFFLE mode). A MANUAL move wraps
     * at the end. An AUTOMATIC one keeps the track with ONE_TRACK, wraps with ALL_TRACKS and
     * stops at the end with OFF. Returns true when there is a track to play; on false nothing
     * moves.
     */
    boolean moveToNext(MoveType moveType) {
        int size = size();
        if (size == 0) {
            return false;
        }
        // Needs a valid current index; with none, an automatic ONE_TRACK move falls through to the
        // normal move and starts the list.
        if (moveType == MoveType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track positionOf gives -1, so the move lands on play position 0.
        // Example: shuffleOrder [2,0,1] and currentIndex 0 give position 1, plus one is 2, whose
        // track is 1.
        int position = positionOf(currentIndex) + 1;
        if (position >= size) {
            // Example: three tracks, current at position 2, AUTOMATIC with OFF returns false and
            // keeps the track; MANUAL wraps to position 0.
            if (moveType == MoveType.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    boolean moveToPrevious() {
        int size = size();
        if (size == 0) {
            return false;
        }
        // With no current track the position is -1 - 1 = -2, which wraps to the last track in play
        // order.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = size - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Makes a new random play order over all tracks.
     */
    void shuffle() {
        int size = size();
        // Holds each of 0..size-1 exactly once, which positionOf and trackAt rely on; each call
        // draws a new random order.
        shuffleOrder = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // A missing order, or one made for another list size, is made anew.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    /** The play-order position of a track index; -1 for none. */
    private int positionOf(int index) {
        // In SEQUENTIAL mode a play position and a track index are the same number.
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int trackAt(int position) {
        // The inverse of positionOf: with shuffleOrder [2,0,1], position 0 gives track 2.
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /** "Audio188944/playlist_1" gives "Audio188944"; a name without a slash gives "". */
    private static String folderOf(String path) {
        int slash = (path != null) ? path.lastIndexOf('/') : -1;
        return (slash >= 0) ? path.substring(0, slash) : "";
    }

    private static String nameOf(Enum<?> value) {
        // A null enum gives null, which JSONObject.put stores as no key at all; text and enumOf
        // treat a missing key as null, so it reads back as null.
        return (value != null) ? value.name() : null;
    }

    private static String text(JSONObject json, String key) throws JSONException {
        // isNull is true for a missing key as well as a JSON null.
        return json.isNull(key) ? null : json.getString(key);
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, JSONObject json, String key)
            throws JSONException {
        // An unknown name throws IllegalArgumentException, which PlaylistFile.read counts as a
        // failed file.
        return json.isNull(key) ? null : Enum.valueOf(type, json.getString(key));
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("description", description);
        json.put("category", category);
        json.put("author", author);
        json.put("version", version);
        json.put("callingClass", callingClass);
        json.put("name", name);
        json.put("sourceName", sourceName);
        json.put("folder", folder);
        json.put("shuffleMode", nameOf(shuffleMode));
        json.put("continueMode", nameOf(continueMode));
        json.put("repeatMode", nameOf(repeatMode));
        json.put("expandState", nameOf(expandState));
        // Always written, because readJson uses getInt and a file without it fails to load.
        json.put("currentIndex", currentIndex);
        // Left out when there is no order, and readJson then leaves shuffleOrder null.
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        JSONArray tracks = new JSONArray();
        // Tracks are written in item order, so the saved currentIndex and shuffleOrder still point
        // at the right tracks after loading.
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("title", item.title);
            track.put("uri", item.uri);
            track.put("description", item.description);
            track.put("album", item.album);
            track.put("artist", item.artist);
            track.put("year", item.year);
            track.put("type", nameOf(item.type));
            tracks.put(track);
        }
        json.put("items", tracks);
        return json;
    }

    /**
     * Appends to items rather than replacing them, so it expects the empty list from the private
     * constructor.
     */
    private void readJson(JSONObject json) throws JSONException {
        id = text(json, "id");
        title = text(json, "title");
        description = text(json, "description");
        category = text(json, "category");
        author = text(json, "author");
        version = text(json, "version");
        callingClass = text(json, "callingClass");
        name = text(json, "name");
        sourceName = text(json, "sourceName");
        folder = text(json, "folder");
        shuffleMode = enumOf(ShuffleMode.class, json, "shuffleMode");
        continueMode = enumOf(ContinueMode.class, json, "continueMode");
        repeatMode = enumOf(RepeatMode.class, json, "repeatMode");
        expandState = enumOf(PlaylistExpander.ExpandState.class, json, "expandState");
        currentIndex = json.getInt("currentIndex");
        if (!json.isNull("shuffleOrder")) {
            JSONArray order = json.getJSONArray("shuffleOrder");
            shuffleOrder = new ArrayList<>(order.length());
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.getInt(i));
            }
        }
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // album, artist and year are set after construction, matching the keys toJson wrote.
            AudioItem item = new AudioItem(text(track, "title"), text(track, "uri"),
                    text(track, "description"), enumOf(AudioItem.Type.class, track, "type"));
            item.album = text(track, "album");
            item.artist = text(track, "artist");
            item.year = text(track, "year");
            items.add(item);
        }
    }

    /**
     * Builds a playlist from the four parallel track arrays, or, with only the names and modes
     * set, the template that the manager expands.
     */
    static class Builder {

        enum Source { RESOURCES, EXPANDER }

        final Context context;
        /**
         * id, expanderName and callingClass together decide the playlist's id, folder and name in
         * build.
         */
        String id, title, description, category, author, version, expanderName, callingClass;
        /**
         * Left null by a plain Builder, so its playlists save no source name; PlaylistExpander
         * sets EXPANDER.
         */
        Source source;
        ContinueMode continueMode = ContinueMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        final ArrayList<AudioItem> items = new ArrayList<>();

        Builder(Context context) {
            this.context = context;
        }

        /**
         * One track per position of the parallel arrays; a type is an AudioItem.Type name.
         */
        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The other three arrays must be at least as long as files; a shorter one throws
            // ArrayIndexOutOfBoundsException and an unknown type IllegalArgumentException, with
            // the earlier tracks already added.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], files[i], descriptions[i],
                        AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        /**
         * The id is the given one, else the expander name, else the calling class.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            // Example: no id and the expander name "Audio188944/playlist_1" give that name as the
            // id; with neither set the calling class is the id.
            playlist.id = (id != null) ? id : (expanderName != null) ? expanderName : callingClass;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.version = version;
            playlist.callingClass = callingClass;
            // folder and name come from the expander name when there is one, else the id. Example:
            // "Audio188944/playlist_1" gives folder "Audio188944" and name "playlist_1";
            // "playlist_1" alone gives folder "" and name "playlist_1".
            String path = (expanderName != null) ? expanderName : id;
            playlist.folder = folderOf(path);
            playlist.name = (path != null) ? path.substring(path.lastIndexOf('/') + 1) : null;
            playlist.sourceName = nameOf(source);
            playlist.continueMode = continueMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The playlist gets its own list, so later builder additions do not reach it; the
            // AudioItem objects themselves are shared.
            playlist.items.addAll(items);
            // A shuffled playlist gets its order at build time, so it exists before the first move
            // or save.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Turns the track arrays into a playlist on the manager's worker thread, reading each
     * PLAYLIST entry (an .m3u in the assets under the playlist folder) into its tracks. cancel
     * may come from another thread; build then gives null, as it does after a failed read.
     */
    static class PlaylistExpander extends Builder {

        enum ExpandState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so the worker's loop checks see a cancel set on another thread without locking;
         * writes go through the synchronized change and cancel.
         */
        volatile ExpandState state = ExpandState.PENDING;

        PlaylistExpander(String id, String title) {
            // AndromoApplication.appContext must be set before an expander is constructed, since
            // readPlaylistFile opens assets through it.
            super(AndromoApplication.appContext);
            this.id = id;
            this.title = title;
            source = Source.EXPANDER;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                String[] types) {
            // Only a PENDING expander starts RUNNING; after an earlier cancel the state stays
            // CANCELLED, the loop ends at once and build gives null.
            change(ExpandState.PENDING, ExpandState.RUNNING);
            try {
                // The cancel check runs before each entry, and readPlaylistFile checks again
                // between lines.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        readPlaylistFile(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                    }
                }
                // Example: a cancel at entry 3 of 5 stops the loop; this call then finds CANCELLED
                // rather than RUNNING and leaves it, so build gives null.
                change(ExpandState.RUNNING, ExpandState.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                // One unreadable .m3u fails the whole expansion; tracks read before it stay in
                // items, but build returns null.
                change(ExpandState.RUNNING, ExpandState.FAILED);
            }
            return this;
        }

        /**
         * Reads an .m3u: "#EXTINF:seconds,title" names the next entry; other lines starting with
         * '#' are skipped. Relative entries are assets next to the .m3u, http(s) ones remote
         * files.
         */
        private void readPlaylistFile(String file, String description) throws IOException {
            // Asset paths are relative to the folder part of the id. Example: id
            // "Audio188944/playlist_1" and file "lists/a.m3u" open "Audio188944/lists/a.m3u", and
            // its entry "b.mp3" becomes "lists/b.mp3".
            String folder = folderOf(id);
            String directory = file.substring(0, file.lastIndexOf('/') + 1);
            InputStream in = context.getAssets().open(
                    (folder.length() > 0) ? folder + "/" + file : file);
            // Decoded as UTF-8; closing the reader in finally also closes the asset stream.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line, entryTitle = null;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    // Trimmed first, so leading spaces do not hide a '#' and blank lines are
                    // skipped.
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Example: "#EXTINF:215,Opening" gives the title "Opening"; the seconds
                        // are ignored, and a tag with no comma clears the title.
                        entryTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Only these two prefixes, checked case-sensitively, count as remote; any
                        // other line is taken as an asset path.
                        boolean remote = line.startsWith("http://") || line.startsWith("https://");
                        // An entry with no preceding #EXTINF is titled with its own line; every
                        // entry takes the description of the playlist entry it came from.
                        items.add(new AudioItem((entryTitle != null) ? entryTitle : line,
                                remote ? line : directory + line, description,
                                remote ? AudioItem.Type.FILE : AudioItem.Type.ASSET));
                        // Reset so each #EXTINF title applies to one entry only.
                        entryTitle = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        /** Moves on only from the expected state, so a cancel that came first is kept. */
        private synchronized void change(ExpandState from, ExpandState to) {
            if (state == from) {
                state = to;
            }
        }

        /**
         * Not conditional on the state: a cancel after DONE or FAILED still sets CANCELLED, and
         * build then gives null.
         */
        synchronized void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * The expanded playlist, or null when the expansion failed or was cancelled.
         */
        @Override
        Playlist build() {
            // Only a finished expansion builds; callers must treat null as no playlist.
            if (state != ExpandState.DONE) {
                return null;
            }
            Playlist playlist = super.build();
            // Only expanded playlists carry DONE here, and toJson saves it with the copy.
            playlist.expandState = ExpandState.DONE;
            return playlist;
        }
    }

    /**
     * The saved copy of a playlist: JSON written with its timestamp and read back from the app's
     * files. The manager sets state from the main thread to cancel a read.
     */
    static class PlaylistFile {

        enum FileState { READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Null until read is called; write and the constructors never set it.
         */
        volatile FileState state;
        /**
         * Milliseconds since the epoch, set when a copy is made for writing and replaced by read.
         */
        long timestamp;
        Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            timestamp = System.currentTimeMillis();
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that is not a saved
         * playlist leaves state FAILED; a cancel stops the read with state CANCELLED.
         */
        void read(Context context, String name) throws IOException {
            // Set first, so a CANCELLED left by an earlier read is cleared; only a cancel after
            // this point stops the read.
            state = FileState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                InputStream in = context.openFileInput(name);
                try {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each chunk arrives, so that chunk is dropped and the
                        // method returns with state CANCELLED and playlist unchanged; the finally
                        // still closes the stream.
                        if (isCancelled()) {
                            return;
                        }
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // Covers opening (FileNotFoundException for a missing file), reading and closing;
                // state becomes FAILED before the rethrow, even over a cancel.
                state = FileState.FAILED;
                throw e;
            }
            FileState end = FileState.DONE;
            try {
                // The whole file is parsed at once and must hold a "playlist" object and a
                // "timestamp", the shape write produces.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                loaded.readJson(json.getJSONObject("playlist"));
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                end = FileState.FAILED;
            }
            // A cancel that came during parsing keeps CANCELLED, though the parsed playlist has
            // already been stored.
            if (state == FileState.READING) {
                state = end;
            }
        }

        /**
         * Writes the JSON shape that read parses, UTF-8 encoded, without closing the caller's
         * stream; a JSONException from toJson comes out as an IOException.
         */
        void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("playlist", playlist.toJson());
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
