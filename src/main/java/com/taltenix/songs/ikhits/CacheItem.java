package com.taltenix.songs.ikhits;

/**
 * One item of an audio cache: the file that an audio URI is downloaded to, and its state.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * "" means no file. Code tests the length, never null.
     */
    public String path = "";
    public int size;
    /**
     * A new item starts READY and not cached.
     */
    public Status status = Status.READY;
    /** True when the file at path holds the downloaded audio. */
    public boolean cached;

    CacheItem() {
    }

    /**
     * Copies every field, so later changes to either item leave the other as it was.
     */
    CacheItem(CacheItem other) {
        path = other.path;
        size = other.size;
        status = other.status;
        cached = other.cached;
    }

    /**
     * @return an item that stands for no item.
     */
    public static CacheItem empty() {
        // A new object each call, so changing it affects no other caller.
        return new CacheItem();
    }
}
