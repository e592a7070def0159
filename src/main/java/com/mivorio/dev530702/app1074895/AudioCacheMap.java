/*
 * Keeps per-URI cache items in a LinkedHashMap in access order. Reading or writing an item moves
 * it to the newest end, and eviction takes from the oldest end. Every access to items holds the
 * map's monitor. Setters collect evicted entries under the lock, then delete their files and call
 * listeners after releasing it. writeTo and readFrom give the map the binary form that
 * AudioCacheSaver and AudioCacheLoader store.
 */
package com.mivorio.dev530702.app1074895;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache items by track URI, least recently used first. Thread-safe: the service, the screens'
 * background tasks and the helper services all use it. Setters create a missing item. Past the
 * capacity the least recently used item is dropped and its file deleted.
 */
public class AudioCacheMap {

    /**
     * Told about each evicted item whose file existed, with whether File.delete succeeded.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Sentinel for "no map"; compared by identity.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Checked after each insert, so inside the lock the map can briefly hold one item more than
     * this.
     */
    private final int capacity;
    /**
     * The true argument selects access order: get, and put of an existing key, move the entry to
     * the end, while containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    TrackInfoLoader.CacheStatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * containsKey is not an access, so checking a key leaves its place in the eviction order
     * unchanged.
     */
    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * A copy of the item, or CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        // items.get counts as an access, so the status, flag and path getters below also refresh
        // the item's place.
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? CacheItem.empty() : item.copy();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).fileAvailable;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).fileName;
    }

    /**
     * The last segment of the stored path, "" when there is none.
     */
    public String getFileName(String key) {
        String path = getFilePath(key);
        // For "/x/y/a.mp3", lastIndexOf gives 4 and the result is "a.mp3". With no slash it gives
        // -1 and the whole path is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The cache folder in the app's external files.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev530702.app1074895/files/audio").getAbsolutePath();
    }

    /**
     * A path in the cache folder that is the same for a URI on every call and differs between
     * URIs, keeping the file's own name and extension.
     */
    public String createFilePath(String uri) {
        // The hex hash keeps URIs with the same file name apart: "abc".hashCode() is 96354,
        // written as 17862. A negative hash prints as eight hex digits in two's complement.
        return getDirectory() + "/" + Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        // -1 tells setSizeAndStatus to keep the current size.
        setSizeAndStatus(key, -1, status);
    }

    /**
     * A negative size leaves the size as it is. A new item or a changed state is passed to the
     * status listener.
     */
    public void setSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        boolean changed;
        synchronized (this) {
            // Checked before upsert, because upsert creates the item and would hide that it was
            // new.
            boolean isNew = !contains(key);
            CacheItem item = upsert(key, evicted);
            if (item == null) {
                return;
            }
            if (size >= 0) {
                item.size = size;
            }
            // Example: a known key set to the state it already has reports nothing, while a new
            // key always reports, even for its first state.
            changed = isNew || item.state != status;
            item.state = status;
        }
        deleteFiles(evicted);
        TrackInfoLoader.CacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setSize(String key, int size) {
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        synchronized (this) {
            CacheItem item = upsert(key, evicted);
            if (item != null) {
                item.size = size;
            }
        }
        deleteFiles(evicted);
    }

    public void setDownloaded(String key, boolean downloaded) {
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        synchronized (this) {
            CacheItem item = upsert(key, evicted);
            if (item != null) {
                item.fileAvailable = downloaded;
            }
        }
        deleteFiles(evicted);
    }

    public void setFilePath(String key, String path) {
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        synchronized (this) {
            CacheItem item = upsert(key, evicted);
            if (item != null) {
                // A null path is stored as "", which getFileName and the writeUTF in writeTo can
                // handle.
                item.fileName = path == null ? "" : path;
            }
        }
        deleteFiles(evicted);
    }

    /**
     * Copies every item of the other map into this one; the other map's item wins for a key both
     * hold.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<Map.Entry<String, CacheItem>> copies = new ArrayList<>();
        // Copies are taken under the other map's lock, then inserted under this map's lock. This
        // method never holds both locks at once.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
            }
        }
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies) {
                // Putting an existing key replaces its item and moves it to the newest end. For a
                // new key, evictEldest may drop old items, including ones copied earlier in this
                // loop.
                items.put(entry.getKey(), entry.getValue());
                evictEldest(evicted);
            }
        }
        deleteFiles(evicted);
    }

    /**
     * Writes the items in their order: key, state name, downloaded flag, path and size.
     */
    public synchronized void writeTo(OutputStream outputStream) throws IOException {
        DataOutputStream out = new DataOutputStream(outputStream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // The state is stored by enum name, so a renamed or removed constant is read back as
            // NONE.
            out.writeUTF(item.state.name());
            out.writeBoolean(item.fileAvailable);
            out.writeUTF(item.fileName);
            out.writeInt(item.size);
        }
        out.flush();
    }

    public static AudioCacheMap readFrom(InputStream inputStream, int capacity) throws IOException {
        DataInputStream in = new DataInputStream(inputStream);
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        // A count of zero or less gives an empty map. A stream that ends early throws EOFException
        // from the read methods.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                item.state = CacheItem.CacheState.NONE;
            }
            item.fileAvailable = in.readBoolean();
            item.fileName = in.readUTF();
            item.size = in.readInt();
            // Records go in directly in file order, keeping the stored least-recent-first order.
            // No eviction or listener runs here.
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * The item for the key, created when missing; null for an empty key. Call with the lock held.
     * A new item past the capacity evicts the least recently used ones into the list.
     */
    private CacheItem upsert(String key, List<Map.Entry<String, CacheItem>> evicted) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evictEldest(evicted);
        }
        return item;
    }

    private void evictEldest(List<Map.Entry<String, CacheItem>> evicted) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Removes entries from the oldest end until the size is back at capacity. With capacity 0,
        // as in EMPTY, this removes every item, including the one just added.
        while (items.size() > capacity && iterator.hasNext()) {
            evicted.add(iterator.next());
            iterator.remove();
        }
    }

    private void deleteFiles(List<Map.Entry<String, CacheItem>> evicted) {
        for (Map.Entry<String, CacheItem> entry : evicted) {
            String path = entry.getValue().fileName;
            // Entries with no path, or whose file is not on disk, are skipped and not reported to
            // the delete listener.
            if (path == null || path.isEmpty() || !new File(path).exists()) {
                continue;
            }
            boolean success = new File(path).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(entry.getKey(), path, success);
            }
        }
    }
}
