package com.torveza.newsongs;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries, by track uri. The saver and loader services write and read it on
 * their own threads, so every access is synchronized.
 */
class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String uri, String filePath, boolean success);
    }

    /**
     * Stands for "no map yet"; the cache service replaces it before it records anything.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * read rejects any file whose first int differs from this. Change it when write's layout
     * changes; older files then load as IOException.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Volatile because the listeners are set and read on different threads without the lock.
     */
    volatile AudioCacheController.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    /**
     * Insertion order is kept, so write saves entries in the order read restores them.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    synchronized boolean contains(String uri) {
        // A null uri is never held.
        return uri != null && items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        // A missing entry gives a fresh item: NONE, empty path, not available. Changes to that
        // item are not stored.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    synchronized String getPath(String uri) {
        return getItem(uri).filePath;
    }

    synchronized boolean isAvailable(String uri) {
        return getItem(uri).available;
    }

    /**
     * The caller holds the lock. The entry is created on first use.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * A file the entry had before is deleted, so a download into a new path leaves no orphan.
     */
    void setPath(String uri, String path) {
        String oldPath;
        // Only the swap runs under the lock. The deletion and the listener run outside it, so disk
        // work doesn't hold up other threads.
        synchronized (this) {
            CacheItem item = obtain(uri);
            oldPath = item.filePath;
            item.filePath = path;
        }
        // An empty path means no file. Setting the same path again deletes nothing.
        if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            boolean deleted = new File(oldPath).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(uri, oldPath, deleted);
            }
        }
    }

    /**
     * Where downloads go: the app's folder on external storage.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.torveza.newsongs/audio_cache").getAbsolutePath();
    }

    /**
     * A file name in the cache folder for the uri that no file or entry uses yet. Example:
     * "http://host/a/song.mp3" gives "song.mp3", then "1-song.mp3".
     */
    synchronized String createPath(String uri) {
        // Characters other than letters, digits, dot, underscore and dash become "_", so "my
        // song.mp3" gives "my_song.mp3". A uri ending in "/" gives "track".
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "track";
        }
        // Paths held by entries count as taken even when their files don't exist yet.
        List<String> used = new ArrayList<>();
        for (CacheItem item : items.values()) {
            used.add(item.filePath);
        }
        File file = new File(getDirectory(), name);
        // Numbering starts at 1 and goes up until a name is free: "1-song.mp3", "2-song.mp3", and
        // so on.
        for (int i = 1; file.exists() || used.contains(file.getAbsolutePath()); i++) {
            file = new File(getDirectory(), i + "-" + name);
        }
        return file.getAbsolutePath();
    }

    /**
     * A change of availability counts as a change of the entry, so the map gets saved.
     */
    void setAvailable(String uri, boolean available) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(uri);
            // Unchanged availability returns without telling the listener.
            if (item.available == available) {
                return;
            }
            item.available = available;
            state = item.state;
        }
        notifyStatus(uri, state);
    }

    void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(uri).state = state;
        }
        notifyStatus(uri, state);
    }

    /**
     * Progress changes tell no listener.
     */
    synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    private void notifyStatus(String uri, CacheItem.CacheState state) {
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    /**
     * Takes in the other map's entries: those missing here are added, and where both hold a track
     * the one with a playable file wins.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // The other map is copied under its own lock before this one is locked. The two locks are
        // never held together, so two maps merging into each other can't deadlock.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || (!mine.available && entry.getValue().available)) {
                    // The other map's item object itself goes in, so both maps share it
                    // afterwards.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        // Layout: version, count, then for each entry the uri, available flag, state name, path
        // and progress. writeUTF throws on a string over 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.available);
            out.writeUTF(item.state.name());
            // A null path is written as "", so read gives "" back, never null.
            out.writeUTF(item.filePath == null ? "" : item.filePath);
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads a map written by write; an unknown version or state is an IOException.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown audio cache file version");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.available = in.readBoolean();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state", e);
            }
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            // A uri that appears twice keeps the last values, in the first one's position.
            map.items.put(uri, item);
        }
        return map;
    }
}
