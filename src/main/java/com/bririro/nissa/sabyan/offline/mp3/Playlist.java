package com.bririro.nissa.sabyan.offline.mp3;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * An ordered list of tracks with a current index, the play modes and the player state shown in the list.
 * Built by {@link PlaylistExpander}, loaded and saved by {@link PlaylistFile}.
 */
public class Playlist {

    /**
     * SHUFFLE reorders the tracks once, in build(); advance and previous then step through the
     * list in that order.
     */
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK holds only on COMPLETED, so a MANUAL advance still moves on. ALL_TRACKS wraps in
     * both directions.
     */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum PlaylistOrigin { AUTOMATIC }

    /** Why the playlist moves on: a user request, or the end of the current track. */
    enum AdvanceCause { MANUAL, COMPLETED }

    /** The owner screen's class name. */
    String id;
    /** The asset folder of the tracks; with id it identifies the playlist. */
    String assetDir;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The expander never sets this; only PlaylistFile saves and restores it.
     */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Metadata the playlist managers carry over from a playlist to its expanded form. */
    String source, target, tag, description, genre, author, year, category, artwork;
    int flags;

    /**
     * Filled only by PlaylistExpander.build and fromJson, and reordered only by shuffle().
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Never checked against the size, so any out-of-range value makes getCurrentItem() return
     * null.
     */
    private int currentIndex = -1;

    int size() {
        return tracks.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    AudioItem getItem(int index) {
        // Any index out of range, -1 included, gives null rather than an exception.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /** @return the current index, -1 when there is no current track */
    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // The value is taken unchecked.
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** @return the index of the same track (see {@link AudioItem#isSameTrack}), or -1 */
    int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the first index whose url equals the given one, or -1 */
    int indexOfUrl(String url) {
        for (int i = 0; i < tracks.size(); i++) {
            // Uses Objects.equals, so a null url matches a track whose url is null. With duplicate
            // urls the earliest one wins.
            if (Objects.equals(tracks.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the url of the track at the index, which is also its cache key, or null */
    String getTrackUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** Same playlist: same id and asset folder, whatever the order or current track. */
    boolean isSameAs(Playlist other) {
        // Two playlists whose id and assetDir are both null count as the same.
        return other != null && Objects.equals(id, other.id) && Objects.equals(assetDir, other.assetDir);
    }

    /** Same object. */
    boolean equalsPlaylist(Playlist other) {
        // Unlike isSameAs, a reloaded copy of the same playlist is not equal here.
        return this == other;
    }

    /** Same track urls in the same order. */
    boolean hasSameOrder(Playlist other) {
        // Sizes are compared first, so the loop never reads past the other list.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!Objects.equals(tracks.get(i).url, other.tracks.get(i).url)) {
                return false;
            }
        }
        return true;
    }

    /** Reorders the tracks at random; the current track stays current at its new index. */
    void shuffle() {
        AudioItem current = getCurrentItem();
        // Uses the default random source, so each call gives a different order.
        Collections.shuffle(tracks);
        // With no current track the index is left as it was.
        if (current != null) {
            // AudioItem keeps Object's equals, so this finds that very item.
            currentIndex = tracks.indexOf(current);
        }
    }

    /**
     * Moves to the next track, wrapping from the last to the first only under ALL_TRACKS. Under ONE_TRACK
     * the end of a track (COMPLETED) keeps the same track.
     * @return true when the current index is on a track to play next, false at the end of the list
     */
    boolean advance(AdvanceCause cause) {
        if (cause == AdvanceCause.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            // The index does not change; this returns false only when the index is out of range,
            // for example -1.
            return isValidIndex(currentIndex);
        }
        // From -1 this moves to 0. With 3 tracks at index 2, OFF (or ONE_TRACK on a manual
        // advance) returns false and keeps 2, while ALL_TRACKS moves to 0.
        int next = currentIndex + 1;
        if (next >= tracks.size()) {
            // An empty list never wraps, so the index never becomes 0 with no track there.
            if (repeatMode != RepeatMode.ALL_TRACKS || tracks.isEmpty()) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Moves to the previous track, wrapping from the first to the last only under ALL_TRACKS.
     * @return true when the current index moved to a track, false at the start of the list
     */
    boolean previous() {
        int previous = currentIndex - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || tracks.isEmpty()) {
                return false;
            }
            // With 3 tracks under ALL_TRACKS, both 0 and -1 move to index 2.
            previous = tracks.size() - 1;
        }
        currentIndex = previous;
        return true;
    }

    /** Called before playlists are compared. Playlists keep no shared state, so there is nothing to clear. */
    static void reset() {
    }

    /** @return true when some entry of the track types array names a remote playlist to expand */
    static boolean isExpandable(Context context, int typesId, int filesId) {
        // TrackType.valueOf throws IllegalArgumentException for an entry that names no constant.
        for (String type : context.getResources().getStringArray(typesId)) {
            if (TrackType.valueOf(type) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private static AudioItem track(String url, String title, String description, TrackType type) {
        // artist, album and year are not set here; fromJson fills them in afterwards.
        AudioItem item = new AudioItem();
        item.url = url;
        item.title = title;
        item.description = description;
        item.type = type;
        return item;
    }

    /**
     * Builds a playlist from the track arrays. A PLAYLIST entry is the URL of a remote M3U file and is replaced
     * by the tracks that file lists; every other entry becomes one track.
     */
    static class PlaylistExpander {
        String assetDir;
        String playlistId;
        PlaylistOrigin origin;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String source, target, tag, description, genre, author, year, category, artwork;
        int flags;

        private final List<AudioItem> tracks = new ArrayList<>();
        /** Written by cancel() from another thread. */
        private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String assetDir) {
            this.playlistId = id;
            this.assetDir = assetDir;
        }

        /** Adds the tracks of the four resource arrays. */
        PlaylistExpander loadResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /**
         * Adds one track per entry, or the tracks of the remote playlist a PLAYLIST entry names. Stops when
         * cancelled, or with the ERROR state when a remote playlist cannot be read.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel that comes before the start leaves the state CANCELLED and adds nothing.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistFile.LoaderState.RUNNING;
            // titles, descriptions and types each need at least files.length entries, or this
            // throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                // Checked only between entries, so a fetch already under way runs to its end.
                if (isCancelled()) {
                    return this;
                }
                TrackType type = TrackType.valueOf(types[i]);
                if (type == TrackType.PLAYLIST) {
                    try {
                        // Blocks on network I/O, so call this off the main thread. The remote
                        // file's tracks take this entry's place in the order.
                        fetch(files[i]);
                    } catch (IOException e) {
                        // Tracks added before the failure stay in the list, but build() returns
                        // null under ERROR.
                        state = PlaylistFile.LoaderState.ERROR;
                        return this;
                    }
                } else {
                    tracks.add(track(files[i], titles[i], descriptions[i], type));
                }
            }
            // Only RUNNING becomes DONE, so a cancel made during the loop stays CANCELLED.
            if (state == PlaylistFile.LoaderState.RUNNING) {
                state = PlaylistFile.LoaderState.DONE;
            }
            return this;
        }

        /** Adds the tracks of the M3U file at the url; relative track urls are resolved against it. */
        private void fetch(String url) throws IOException {
            // MalformedURLException is an IOException, so a bad url, here or in a line below, also
            // ends in ERROR.
            URL base = new URL(url);
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(base.openStream(), StandardCharsets.UTF_8))) {
                String title = null;
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    // "#EXTINF:123,Artist - Name" gives the title "Artist - Name", and a line with
                    // no comma gives null. Blank lines and other # lines are skipped, and a
                    // pending title carries past them.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        tracks.add(track(new URL(base, line).toString(), title, null, TrackType.URL));
                        title = null;
                    }
                }
            }
        }

        /** @return the playlist, or null when expanding failed or was cancelled */
        Playlist build() {
            // PENDING also builds, which gives an empty playlist with index -1 when expand never
            // ran.
            if (state == PlaylistFile.LoaderState.ERROR || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.assetDir = assetDir;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.source = source;
            playlist.target = target;
            playlist.tag = tag;
            playlist.description = description;
            playlist.genre = genre;
            playlist.author = author;
            playlist.year = year;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.flags = flags;
            // The playlist gets its own list, so later changes to the expander's list do not reach
            // it.
            playlist.tracks.addAll(tracks);
            // The index is set to 0 before shuffling, so the first entry stays current wherever
            // the shuffle puts it.
            playlist.currentIndex = tracks.isEmpty() ? -1 : 0;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        void cancel() {
            // A volatile write, which the expanding thread sees at its next isCancelled() check.
            state = PlaylistFile.LoaderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistFile.LoaderState.CANCELLED;
        }

        boolean isRunning() {
            return state == PlaylistFile.LoaderState.RUNNING;
        }

        boolean isPending() {
            return state == PlaylistFile.LoaderState.PENDING;
        }
    }

    /** Loads a playlist from, or saves one to, a JSON file in the app's private files. */
    static class PlaylistFile {

        /**
         * CANCELLED is final for PlaylistFile, because setState never leaves it.
         */
        enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        /** The playlist managers set CANCELLED here from the main thread. */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved. */
        long timestampMillis;

        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** @throws java.io.FileNotFoundException when there is no such file */
        void load(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            // A missing file throws FileNotFoundException, which the catch below marks ERROR
            // before rethrowing.
            try (InputStream in = context.openFileInput(filename)) {
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; ) {
                    // Line breaks are put back; JSON ignores them, so the text parses the same.
                    text.append(line).append('\n');
                }
                JSONObject json = new JSONObject(text.toString());
                // A file without timestampMillis throws JSONException and fails like malformed
                // text.
                timestampMillis = json.getLong("timestampMillis");
                // The playlist is replaced only after the whole file has parsed, so a failure
                // keeps the previous one.
                playlist = fromJson(json);
                // After a cancel the playlist is still stored, but the state stays CANCELLED.
                setState(LoaderState.DONE);
            } catch (IOException e) {
                setState(LoaderState.ERROR);
                throw e;
            } catch (JSONException e) {
                setState(LoaderState.ERROR);
                // Wrapped so that callers handle a single exception type.
                throw new IOException(e);
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                // toJson writes this value, so it has to be set first.
                timestampMillis = System.currentTimeMillis();
                // Serialised before the file is opened, because openFileOutput truncates it; a
                // JSONException therefore leaves the old file whole.
                byte[] data = toJson().toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
                setState(LoaderState.DONE);
            } catch (IOException e) {
                setState(LoaderState.ERROR);
                throw e;
            } catch (JSONException e) {
                setState(LoaderState.ERROR);
                throw new IOException(e);
            }
        }

        /** @return the loaded playlist */
        Playlist build(Context context) {
            return playlist;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasError() {
            return state == LoaderState.ERROR;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /** A cancel set meanwhile is kept. */
        private void setState(LoaderState state) {
            if (this.state != LoaderState.CANCELLED) {
                this.state = state;
            }
        }

        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestampMillis", timestampMillis);
            json.put("id", playlist.id);
            json.put("assetDir", playlist.assetDir);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // Saved as it stands, -1 included; fromJson does not check it against the track count.
            json.put("currentIndex", playlist.currentIndex);
            json.put("playerState", playlist.playerState.name());
            json.put("source", playlist.source);
            json.put("target", playlist.target);
            json.put("tag", playlist.tag);
            json.put("description", playlist.description);
            json.put("genre", playlist.genre);
            json.put("author", playlist.author);
            json.put("year", playlist.year);
            json.put("category", playlist.category);
            json.put("artwork", playlist.artwork);
            json.put("flags", playlist.flags);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                JSONObject track = new JSONObject();
                track.put("url", item.url);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("type", item.type.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        /** Null strings were left out when saving and read back as null. */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.assetDir = json.optString("assetDir", null);
            // These keys are required: a missing one throws JSONException, and a name no constant
            // has makes valueOf throw IllegalArgumentException.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            playlist.source = json.optString("source", null);
            playlist.target = json.optString("target", null);
            playlist.tag = json.optString("tag", null);
            playlist.description = json.optString("description", null);
            playlist.genre = json.optString("genre", null);
            playlist.author = json.optString("author", null);
            playlist.year = json.optString("year", null);
            playlist.category = json.optString("category", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.flags = json.getInt("flags");
            // Tracks are read back in saved order, so currentIndex points at the same track as
            // before.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = track(track.optString("url", null), track.optString("title", null),
                        track.optString("description", null), TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.tracks.add(item);
            }
            return playlist;
        }
    }
}
