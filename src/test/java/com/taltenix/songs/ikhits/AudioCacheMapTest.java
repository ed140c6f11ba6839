package com.taltenix.songs.ikhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void theLeastRecentlyUsedItemPastTheCapacityIsDroppedWithItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // The first lambda argument receives the key.
        AudioCacheMap map = new AudioCacheMap(2, (fileName, path, success) -> deleted.add(fileName + " " + path + " " + success));
        // A real file, so its deletion can be seen.
        File file = File.createTempFile("song", ".mp3");
        map.setPath("a", file.getAbsolutePath());
        map.setCached("a", true);
        // b gets no file, so dropping it deletes nothing.
        map.setStatus("b", CacheItem.Status.READY);
        // a is used again, so b is the least recently used when c comes
        map.get("a");
        // c makes size 3 > 2 and drops b. There is no report, since b had no cached file.
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertFalse(map.contains("b"));
        assertTrue(file.exists());
        assertTrue(deleted.isEmpty());

        // Now a is the eldest. Dropping it deletes its file and reports success.
        map.setStatus("d", CacheItem.Status.QUEUED);
        assertFalse(map.contains("a"));
        assertFalse(file.exists());
        assertEquals("[a " + file.getAbsolutePath() + " true]", deleted.toString());
    }

    @Test
    public void mergeKeepsTheOtherMapsDownloadingState() {
        // Capacity 10, so nothing is dropped in this test.
        AudioCacheMap target = new AudioCacheMap(10, null);
        target.setStatus("song", CacheItem.Status.READY);
        target.setStatus("kept", CacheItem.Status.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("song", CacheItem.Status.DOWNLOADING);
        other.setPath("song", "/music/song.mp3");

        target.merge(other);
        // The key held in both maps takes other's item, path included.
        assertEquals(CacheItem.Status.DOWNLOADING, target.get("song").status);
        assertEquals("/music/song.mp3", target.getPath("song"));
        // A key only in the target is kept.
        assertEquals(CacheItem.Status.DOWNLOADED, target.get("kept").status);
    }
}
