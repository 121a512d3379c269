/*
 * Holds one item's mutable state; AudioCacheMap creates, changes and serializes these records
 * under its own lock.
 */
package id.torratia.sholawatmuhammadnabina;

/**
 * The state of one cached audio file: where it is stored, whether it is downloaded, its index and
 * its status.
 */
public class CacheItem {

    /**
     * Statuses are stored by name in cache files, so renaming a constant breaks loading older
     * files.
     */
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public boolean isCached;
    public int index;
    public CacheStatus status = CacheStatus.READY;

    /**
     * A blank item: no path, not cached, index 0 and status READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
