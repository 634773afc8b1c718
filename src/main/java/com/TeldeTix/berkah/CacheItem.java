package com.TeldeTix.berkah;

/**
 * One entry of an AudioCacheMap: the url of the audio, the full path of its downloaded file
 * ("" until one is given), its size, whether the file may be used and where its download stands.
 */
public class CacheItem {
    public enum ItemStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public final String url;
    /**
     * Volatile, since the service sets fields while the saver and updater threads read them. Each
     * field is read on its own, not as one snapshot.
     */
    public volatile String file = "";
    public volatile int size;
    public volatile boolean enabled;
    public volatile ItemStatus status = ItemStatus.READY;

    public CacheItem(String url) {
        this.url = url;
    }

    /**
     * Stands for a missing item.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }

    CacheItem copy() {
        CacheItem item = new CacheItem(url);
        item.file = file;
        item.size = size;
        item.enabled = enabled;
        item.status = status;
        return item;
    }
}
