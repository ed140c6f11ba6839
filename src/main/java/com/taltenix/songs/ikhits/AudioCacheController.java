package com.taltenix.songs.ikhits;

/**
 * What a bound client can ask of the audio cache. Items are keyed by the URI of their source.
 */
public interface AudioCacheController {

    /**
     * Told the key and the new status each time an item's status is set.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemStatus(String fromUri, CacheItem.Status status);

    /**
     * Sets size and status together, with one status notice.
     */
    void updateItem(String fromUri, int size, CacheItem.Status status);

    void setItemFlag(String fromUri, boolean cached);

    void setItemSize(String fromUri, int size);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    /**
     * The path of the item's file, which may name no file yet.
     */
    String getItemPath(String fromUri);

    String getCacheDirectory();

    String getItemFileName(String fromUri);
}
