/*
 * Defines what a bound client calls on the cache service: starting or queueing downloads, deleting
 * a cached file, and reading or setting per-item state. Every fileName parameter is the item's
 * URI, which is the key of the current cache map. StatusListener receives each status change with
 * that key and the new status.
 */
package id.torratia.sholawatmuhammadnabina;

import android.app.PendingIntent;

/**
 * What a bound client reaches through ServiceBinder.getService(): downloads and the state of the
 * cached items of the current cache file, each keyed by its URI.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheStatus status);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean enqueueDownload(String fileName);

    boolean deleteCache(String fileName);

    void setItemFlag(String fileName, boolean isCached);

    void setItemStatus(String fileName, CacheItem.CacheStatus status);

    void setItemIndex(String fileName, int index);

    void setItemIndexAndStatus(String fileName, int index, CacheItem.CacheStatus status);

    CacheItem getItem(String fileName);

    boolean hasItemState(String fileName);

    boolean isItemCached(String fileName);

    String getItemFilePath(String fileName);

    String getItemFileName(String fileName);

    String getCacheDirectory();
}
