package com.bririro.nissa.sabyan.offline.mp3;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache map: one CacheItem per track URL. It is changed on the main thread by
 * AudioCacheService and read or written on worker threads by AudioCacheSaver and AudioCacheUpdater,
 * so every method holds the map's lock.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * One shared map: every holder of EMPTY sees the same entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new HashMap<>();
    CacheListener.ItemListener listener;
    MapListener mapListener;

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An absent key reads as the empty item, not null, and adds no entry.
        return item != null ? item : CacheItem.empty();
    }

    /** The item for key, made first if absent, so the shared empty item is never changed. */
    private CacheItem itemToChange(String key) {
        // Not synchronized itself; every caller holds the map's lock.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    synchronized String getPath(String key) {
        return getItem(key).fileName;
    }

    synchronized void setPath(String key, String path) {
        itemToChange(key).fileName = path;
    }

    /**
     * A new full path in the cache directory, named after the URL's last path segment. A name that
     * is taken on disk or by another entry gets _1, _2, ... before its extension.
     */
    synchronized String buildPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = "download";
        }
        // dot > 0 keeps a name that starts with its only dot whole: ".mp3" has no extension, while
        // "song.mp3" splits into "song" and ".mp3".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, extension = dot > 0 ? name.substring(dot) : "";

        File file = new File(getDirectory(), name);
        // E.g. with song.mp3 taken the result is song_1.mp3, then song_2.mp3; both disk and map
        // are checked, so two queued downloads never get one name.
        for (int i = 1; file.exists() || isPathTaken(key, file.getPath()); i++) {
            file = new File(getDirectory(), base + "_" + i + extension);
        }
        return file.getPath();
    }

    /** True when an entry other than key holds path, as a queued download whose file is not yet made. */
    private boolean isPathTaken(String key, String path) {
        // Scans all entries for each candidate name, under the lock the caller holds.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /** The audio cache directory, per app on external storage and removed on uninstall. */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.bririro.nissa.sabyan.offline.mp3/cache").getPath();
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    synchronized void setFlag(String key, boolean cached) {
        itemToChange(key).cached = cached;
    }

    /** A real change is told to the listener, which marks the map unsaved. */
    synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = itemToChange(key);
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                listener.onStateChanged(key, state);
            }
        }
    }

    synchronized void setProgress(String key, int progress) {
        // Progress, path and flag changes never notify the listener; only setState does.
        itemToChange(key).progress = progress;
    }

    /** Copies in the other map's entries; where both hold a key, the other map's entry wins. */
    void copyFrom(AudioCacheMap other) {
        Map<String, CacheItem> snapshot;
        // The other map's lock is let go before this one is taken, so two maps copying from each
        // other cannot deadlock.
        synchronized (other) {
            snapshot = new HashMap<>(other.items);
        }
        synchronized (this) {
            // The CacheItem objects are shared, not copied, and the listener is not told of the
            // state changes brought in.
            items.putAll(snapshot);
        }
    }

    /** Writes version 1, the count, then per entry: key, state, cached, progress, file name. */
    synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // A change of layout needs a new number here and in readFrom.
        out.writeInt(1);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.progress);
            // fileName must not be null, and each string must encode to at most 65535 bytes, or
            // writeUTF throws.
            out.writeUTF(item.fileName);
        }
        // Flushed but not closed: the caller owns the stream.
        out.flush();
    }

    /** Reads what writeTo wrote. An unknown version or state is an IOException. */
    synchronized void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readInt() != 1) {
            throw new IOException("Unknown cache file version");
        }
        // A count of zero or less reads no entries.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // A bad state name fails the whole read as an IOException, like a damaged file.
                throw new IOException(e);
            }
            item.cached = in.readBoolean();
            item.progress = in.readInt();
            item.fileName = in.readUTF();
            // Entries add to what the map holds; a repeated key keeps the last one read, and
            // entries read before an exception stay.
            items.put(key, item);
        }
    }
}
