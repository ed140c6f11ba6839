package com.taltenix.songs.ikhits;

/**
 * What a bound client can ask of the audio cache. Items are keyed by the URI of their source.
 */
public interface AudioCacheController {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemStatus(String fileName, CacheItem.Status status);

    void updateItem(String fileName, int size, CacheItem.Status status);

    void setItemFlag(String fileName, boolean b);

    void setItemSize(String fileName, int size);

    CacheItem getItem(String fileName);

    boolean hasItem(String fileName);

    boolean isCached(String fromUri);

    String getItemPath(String fromUri);

    String getCacheDirectory();

    String getItemFileName(String fromUri);
}
