package com.taltenix.songs.ikhits;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of an audio cache, keyed by the URI of their source. It keeps at most capacity items:
 * past that the least recently used one is dropped and its cached file deleted.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onItemDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0 each added item is dropped at once (size 1 > 0), so this map stays empty.
     * Setters on it change a detached item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Told of every status change. */
    volatile AudioCacheController.StatusListener statusListener;
    /** Told whether the file of a dropped item could be deleted. */
    volatile DeleteListener deleteListener;

    /**
     * In access order get and put make an entry the most recent; containsKey does not.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // In access order, so the first entry is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: with capacity 2, adding a third key makes size 3, so the eldest is
                // dropped and size is back to 2.
                if (size() <= capacity) {
                    return false;
                }
                // Runs inside put, so the file is deleted and the listener told while this map's
                // lock is held.
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(String key, CacheItem item) {
        // Only an item marked cached with a non-empty path has a file to delete. The listener is
        // told only when that file existed.
        if (item.cached && item.path.length() > 0) {
            File file = new File(item.path);
            if (file.exists()) {
                boolean success = file.delete();
                // Read once, so a listener cleared from another thread between check and call does
                // no harm.
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onItemDeleted(key, item.path, success);
                }
            }
        }
    }

    /** The item of key, added when there is none. */
    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        // Adding may drop the least recently used item and delete its file.
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Called after the lock is released, so a listener may call back into this map.
     */
    private void notifyStatus(String key, CacheItem.Status status) {
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * An unknown key gives a new empty item that is not added, so changes to it are lost. A known
     * key becomes the most recent.
     */
    public synchronized CacheItem get(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Does not change which item is least recently used.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Adds the key when absent.
     */
    public void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        notifyStatus(key, status);
    }

    public void update(String key, int size, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.size = size;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    /**
     * This and the two setters below notify no listener.
     */
    public void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public void setSize(String key, int size) {
        item(key).size = size;
    }

    public void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * "" for an unknown key, which is not added.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized boolean hasCachedFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached && item.path.length() > 0;
    }

    /** The folder of the audio files: the shared Music folder. */
    public String getDirectory() {
        // The same folder for every map, whatever its file.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /** A path in {@link #getDirectory()} named after the file name of uri. */
    public String createPath(String uri) {
        // Example: ".../download.mp3" gives Music/download.mp3. Two URIs with the same file name
        // get the same path.
        return new File(getDirectory(), URLUtil.guessFileName(uri, null, null)).getAbsolutePath();
    }

    /** The file-name part of the item's path. */
    public String getFileName(String uri) {
        // An unknown key has path "", whose name is "".
        return new File(getPath(uri)).getName();
    }

    /**
     * Copies the items of other into this map. Where both hold a key, other's item wins, so items
     * downloading there keep their state.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Both locks are held, this map's first.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // Copied so the maps never share an item. Other's entries are put least recent
                // first, and may push this map past capacity and delete files.
                items.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
    }

    /**
     * Adds the items of the app's private file fileName.
     * @throws java.io.FileNotFoundException when there is no such file.
     */
    synchronized void load(Context context, String fileName) throws IOException {
        // A missing file throws FileNotFoundException, which the catch below lets through
        // unwrapped.
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
        try {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // save writes one line, so joining lines without a separator loses nothing.
                text.append(line);
            }
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // The file lists the least recently used first, so reading in order keeps the
                // recency. A key already present is overwritten field by field.
                CacheItem item = item(object.getString("key"));
                item.path = object.getString("path");
                item.size = object.getInt("size");
                // An unknown name throws IllegalArgumentException, caught below.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.cached = object.getBoolean("cached");
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IOException("The audio cache file " + fileName + " cannot be read", e);
        }
        finally {
            reader.close();
        }
    }

    /**
     * Writes the items, least recently used first, to the app's private file fileName.
     */
    synchronized void save(Context context, String fileName) throws IOException {
        // Built before the file is opened, so a JSONException leaves the old file as it was.
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("size", item.size)
                        .put("status", item.status.name())
                        .put("cached", item.cached));
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces the file's former contents.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        }
        finally {
            out.close();
        }
    }
}
