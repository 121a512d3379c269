/*
 * Keeps per-URI item state in an insertion-ordered LinkedHashMap whose removeEldestEntry bounds
 * the size and deletes a dropped item's file. Setters create missing items through obtain under
 * the map's lock. The status setters then call statusCallback outside that lock, and
 * deleteListener hears of each eviction that had a file. writeTo and readFrom give the binary form
 * used by the loader, saver and updater services.
 */
package id.torratia.sholawatmuhammadnabina;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached items of one cache file, keyed by their URI. It holds at most its size: adding one
 * more drops the eldest item and deletes its file.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * With size 0 nothing is kept: each put makes size() 1, which is over the bound, so the new
     * item is evicted at once. Its empty path means no file is touched.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.StatusListener statusCallback;
    public DeleteListener deleteListener;

    /**
     * Insertion order: updating or reading an item never moves it, so the eldest is always the
     * first-added key of those still present.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with size 3: a fourth distinct key makes size() 4, so the first-added
                // entry goes.
                if (size() <= size)
                    return false;
                String path = eldest.getValue().path;
                if (path.length() > 0) {
                    File file = new File(path);
                    // A file that is already gone counts as deleted; the entry is dropped whether
                    // or not deletion worked, and the listener learns which.
                    boolean deleted = file.delete() || !file.exists();
                    if (AudioCacheMap.this.deleteListener != null)
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), path, deleted);
                }
                return true;
            }
        };
    }

    /**
     * Returns the item of the key, adding a blank one when there is none.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            // This put can evict the eldest entry, so a setter on a new key may delete another
            // item's file.
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheStatus status) {
        // The field is read once, so a concurrent change can't null it between check and call; the
        // listener runs without this map's lock.
        AudioCacheApi.StatusListener callback = statusCallback;
        if (callback != null)
            callback.onStatusChanged(key, status);
    }

    public synchronized void setItemPath(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized void setItemFlag(String key, boolean isCached) {
        obtain(key).isCached = isCached;
    }

    public synchronized void setItemIndex(String key, int index) {
        obtain(key).index = index;
    }

    public void setItemStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        notifyStatus(key, status);
    }

    public void setItemIndexAndStatus(String key, int index, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.index = index;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    /**
     * Returns the stored object itself, so changes to it reach the map; a missing key gets a fresh
     * blank that is not stored.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItemState(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isItemCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.isCached;
    }

    public synchronized String getItemFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /**
     * An unknown key has path "", which gives the name "".
     */
    public String getItemFileName(String key) {
        return new File(getItemFilePath(key)).getName();
    }

    /**
     * A fixed folder on the external storage, the same for every map.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A path in getDirectory() named after the URI; URL encoding keeps distinct URIs apart.
     */
    public String createItemPath(String uri) {
        try {
            return new File(getDirectory(), URLEncoder.encode(uri, "UTF-8")).getPath();
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Copies the items of other into this map; for the same key the item of other wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Other's entries are copied under its lock and applied under this one, so the two
        // monitors are never held together. Field values are copied, not item objects; new keys
        // are appended and may evict this map's eldest.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem from = entry.getValue();
                CacheItem item = obtain(entry.getKey());
                item.path = from.path;
                item.isCached = from.isCached;
                item.index = from.index;
                item.status = from.status;
            }
        }
    }

    /**
     * Writes the count of items, then for each its key, path, cached flag, index and status name.
     */
    public synchronized void writeTo(OutputStream stream) throws IOException {
        // The stream stays open for the caller to close, so the flush is what pushes the buffered
        // bytes out. writeUTF rejects strings over 65535 encoded bytes.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.isCached);
            out.writeInt(item.index);
            out.writeUTF(item.status.name());
        }
        out.flush();
    }

    /**
     * Reads what writeTo wrote into a new map of the given size. An unknown status name throws
     * IllegalArgumentException.
     */
    public static AudioCacheMap readFrom(InputStream stream, int size) throws IOException {
        // Entries come in file order, so a file with more items than size loses its first ones
        // while reading, and their files are deleted because they have paths. A short file throws
        // EOFException.
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        AudioCacheMap map = new AudioCacheMap(size, null);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.obtain(in.readUTF());
            item.path = in.readUTF();
            item.isCached = in.readBoolean();
            item.index = in.readInt();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
        }
        return map;
    }
}
