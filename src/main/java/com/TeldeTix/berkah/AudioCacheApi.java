package com.TeldeTix.berkah;

/**
 * What a bound client can ask of the audio cache about its items, each keyed by its url.
 */
public interface AudioCacheApi {
    /**
     * Receives an item's url and its new status whenever that status changes.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.ItemStatus status);
    }

    void setStatusListener(StatusListener listener);

    void setItemSize(String url, int size);

    void setItemEnabled(String url, boolean enabled);

    void setItemStatus(String url, CacheItem.ItemStatus status);

    boolean hasItem(String url);

    boolean isSaved(String url);

    String getItemPath(String url);

    /**
     * Gives an item for any url; an unknown url gets an empty one.
     */
    CacheItem getItem(String url);
}
