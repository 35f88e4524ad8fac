/*
 * Each source URI maps to a CacheItem holding a file name, cached flag, state, progress and time
 * stamp. Every write goes through edit, which stamps the time, and state changes go through
 * changeStatus, which tells statusListener only on a real change. load and save share one binary
 * layout, and merge uses the time stamps to combine two maps. Only bare file names are stored;
 * full paths are rebuilt against the external audio folder whenever they are asked for.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index of one cache file, keyed by source URI, least recently used first. Beyond its
 * capacity the eldest entry is dropped; its downloaded file is deleted and deleteListener told.
 * Methods are synchronized because the services' worker threads and the screens' tasks share it.
 */
public class AudioCacheMap {
    /**
     * With capacity 0 every put immediately evicts the entry it just added, so EMPTY never holds
     * anything.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /**
     * Written first by save; load rejects a file that starts with any other number.
     */
    private static final int FORMAT_VERSION = 1;

    public interface DeleteListener {
        void onEvicted(String file, String destination, boolean deleted);
    }

    public AudioCacheControl.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener listener) {
        deleteListener = listener;
        // Access order (true) makes gets as well as puts move an entry to the newest end; with
        // capacity 2 holding a then b, getting a and then putting c evicts b.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put, so with capacity 3 the fourth distinct source drops the
                // eldest.
                if (size() <= capacity) {
                    return false;
                }
                String path = pathOf(eldest.getValue());
                // An entry with no file name, or whose file is gone, is removed without deleting
                // anything or notifying; deleted tells the listener whether the delete succeeded.
                if (path.length() > 0 && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    if (deleteListener != null) {
                        deleteListener.onEvicted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /** The existing entry, or a new one; either way stamped as changed now. */
    private CacheItem edit(String source) {
        CacheItem item = items.get(source);
        if (item == null) {
            item = new CacheItem();
            items.put(source, item);
        }
        // This stamp is what merge compares, so reads must not go through edit.
        item.time = System.currentTimeMillis();
        return item;
    }

    private void changeStatus(String source, CacheItem item, CacheItem.CacheState status) {
        // Setting the same state again stays silent but edit has still refreshed the time.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(source, status);
            }
        }
    }

    private String pathOf(CacheItem item) {
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    public synchronized int getProgress(String source) {
        CacheItem item = items.get(source);
        // -1 marks an unknown source, distinct from a saved position of 0.
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String source, int progress) {
        edit(source).progress = progress;
    }

    public synchronized void setProgressAndStatus(String source, int progress, CacheItem.CacheState status) {
        CacheItem item = edit(source);
        item.progress = progress;
        changeStatus(source, item, status);
    }

    public synchronized void setStatus(String source, CacheItem.CacheState status) {
        changeStatus(source, edit(source), status);
    }

    public synchronized CacheItem.CacheState getStatus(String source) {
        CacheItem item = items.get(source);
        // Unknown sources report NONE rather than null.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean hasCachedCopy(String source) {
        CacheItem item = items.get(source);
        return item != null && item.cached;
    }

    public synchronized void setCached(String source, boolean cached) {
        edit(source).cached = cached;
    }

    public synchronized boolean contains(String source) {
        return items.containsKey(source);
    }

    public synchronized String getPath(String source) {
        CacheItem item = items.get(source);
        return item != null ? pathOf(item) : "";
    }

    public synchronized void setPath(String source, String path) {
        // Only the last segment is kept, so "/a/b/ep1.mp3" is stored as "ep1.mp3" and getPath
        // rebuilds it from the current directory.
        edit(source).fileName = new File(path).getName();
    }

    public synchronized String getName(String source) {
        CacheItem item = items.get(source);
        return item != null ? item.fileName : "";
    }

    public synchronized CacheItem getItem(String source) {
        CacheItem item = items.get(source);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * A path in the cache directory that no file and no entry uses yet, named after the last
     * segment of the source ("ep1.mp3", then "ep1-1.mp3", ...).
     */
    public synchronized String createPath(String source) {
        String name = Uri.parse(source).getLastPathSegment();
        // Characters outside letters, digits, dot, underscore and hyphen become underscores, so
        // "my ep.mp3" becomes "my_ep.mp3".
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // A leading dot is not an extension: ".mp3" keeps the whole name as stem and numbers as
        // ".mp3-1".
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Numbers from 1 upward until free: "ep1.mp3" taken gives "ep1-1.mp3", then "ep1-2.mp3".
        for (int i = 1; isTaken(candidate); i++) {
            candidate = stem + "-" + i + extension;
        }
        return new File(getDirectory(), candidate).getPath();
    }

    private boolean isTaken(String name) {
        // Checking entries as well as the disk keeps a name reserved before its download has
        // created the file.
        if (new File(getDirectory(), name).exists()) {
            return true;
        }
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /** The app's external files folder for downloaded audio, "" while it is unavailable. */
    public String getDirectory() {
        // getExternalFilesDir returns null while shared storage is not available.
        File dir = AppLifecycle.getApplicationContext().getExternalFilesDir("audio");
        return dir != null ? dir.getPath() : "";
    }

    /** Copies other's entries into this map; where both have a source, the later change wins. */
    public void merge(AudioCacheMap other) {
        // The snapshot is taken under other's lock and released before this lock is taken, so the
        // two maps' locks are never held at once.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                // On equal times the incoming entry wins; mine at 100 and other's at 100 gives
                // other's.
                if (mine == null || entry.getValue().time >= mine.time) {
                    // Each put can evict, so merging into a full map may delete downloaded files.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Reads the private file filename into a new map, or returns null if there is no such file.
     * Format: version, count, then per entry in LRU order: source, file name, cached flag, state
     * name, progress, time.
     */
    static AudioCacheMap load(Context context, String filename, int capacity) throws IOException {
        DataInputStream in;
        try {
            in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        } catch (FileNotFoundException e) {
            // A missing file is the only case that returns null; a bad file throws.
            return null;
        }
        try {
            if (in.readInt() != FORMAT_VERSION) {
                throw new IOException("Unknown cache file version");
            }
            AudioCacheMap map = new AudioCacheMap(capacity, null);
            // Entries come back in saved order, oldest first, which rebuilds the access order; a
            // file with more entries than capacity loses its eldest ones here, deleting their
            // files with no listener to tell.
            for (int count = in.readInt(); count > 0; count--) {
                String source = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                // An unknown state name throws IllegalArgumentException, which AudioCacheLoader
                // and AudioCacheUpdater catch as ERROR.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.time = in.readLong();
                map.items.put(source, item);
            }
            return map;
        } finally {
            // Closed on success and on every failure after opening.
            in.close();
        }
    }

    /**
     * Synchronized so no writer changes the entries while they are iterated; iterating does not
     * reorder an access-ordered map.
     */
    synchronized void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(FORMAT_VERSION);
            // load reads exactly this many entries, so the count must match the loop below.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
                out.writeLong(item.time);
            }
        } finally {
            out.close();
        }
    }
}
