package com.taltenix.songs.ikhits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every action the service broadcasts starts with this.
     */
    private static final String BROADCAST = "com.example.songs.ikhits.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.songs.ikhits.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] song = new byte[2000];
    private HttpServer server;
    private TestHost.Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws Exception {
        // Fixed bytes, so the downloaded file can be compared byte by byte.
        Arrays.fill(song, (byte) 5);
        server = TestHost.server();
        // Every path answers 200 with audio/mpeg and the same bytes.
        server.createContext("/", exchange -> TestHost.respond(exchange, 200, "audio/mpeg", song));
        server.start();
        // The actions that the tests wait for and read.
        broadcasts = new TestHost.Broadcasts(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "LOADED", BROADCAST + "SAVED");
    }

    @After
    public void tearDown() {
        server.stop(0);
        broadcasts.close();
        // its receivers, too, would outlive the test
        controller.destroy();
    }

    /** Creates the service and binds to it, as a client in this package does. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The cast is unchecked: onBind returns a plain IBinder.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    private void command(String action, String fromUri) {
        Intent intent = new Intent("com.example.songs.ikhits.AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        // Flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void downloadCachesTheFileAndSavesTheCache() throws Exception {
        AudioCacheService service = bind();
        service.setCurrentCache("download.cache", false);
        String uri = TestHost.url(server, "/download.mp3");
        command("DOWNLOAD", uri);
        // The test reads DOWNLOADED right after, so it relies on that coming before SAVED.
        TestHost.runUntil(() -> broadcasts.count(BROADCAST + "SAVED") == 1);

        String path = broadcasts.first(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // The file is named after the last segment of the URI, in the cache directory.
        assertEquals(new File(service.getCacheDirectory(), "download.mp3").getAbsolutePath(), path);
        assertArrayEquals(song, Files.readAllBytes(Paths.get(path)));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertEquals("download.cache", broadcasts.first(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("download.cache").exists());

        // The same URI again must give ALREADY_IN_CACHE with the same path, and no second
        // download.
        command("DOWNLOAD", uri);
        TestHost.runUntil(() -> broadcasts.count(BROADCAST + "ALREADY_IN_CACHE") == 1);
        assertEquals(path, broadcasts.first(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, broadcasts.count(BROADCAST + "DOWNLOADED"));
        // nothing is downloading, so the service is no longer in the foreground
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = bind();
        String uri = TestHost.url(server, "/delete.mp3");
        File file = new File(service.getCacheDirectory(), "delete.mp3");
        // The folder may not exist in the test environment.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), song);
        // Set on the map directly: the controller interface has no setter for the path.
        service.currentCache.setPath(uri, file.getAbsolutePath());
        service.setItemFlag(uri, true);

        command("DELETE", uri);
        TestHost.runUntil(() -> broadcasts.count(BROADCAST + "DELETED") == 1);

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(file.getAbsolutePath(), broadcasts.first(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void setCurrentCacheLoadsTheSavedCacheFile() throws Exception {
        AudioCacheService first = bind();
        first.setCurrentCache("load.cache", false);
        // there is no such file yet
        TestHost.runUntil(() -> broadcasts.count(BROADCAST + "ERROR") == 1);
        String uri = TestHost.url(server, "/load.mp3");
        // No file is needed at this path: only the saved record is checked.
        first.currentCache.setPath(uri, "/music/load.mp3");
        first.updateItem(uri, 1234, CacheItem.Status.DOWNLOADED);
        first.setItemFlag(uri, true);
        command("SAVE_CACHE", null);
        TestHost.runUntil(() -> broadcasts.count(BROADCAST + "SAVED") == 1);
        controller.destroy();
        // as in a new process
        AudioCacheService.registerCache("load.cache", null);

        AudioCacheService second = bind();
        // Not yet known: this service has not loaded load.cache.
        assertFalse(second.hasItem(uri));
        second.setCurrentCache("load.cache", false);
        TestHost.runUntil(() -> broadcasts.count(BROADCAST + "LOADED") == 1);

        assertEquals("load.cache", broadcasts.first(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        CacheItem item = second.getItem(uri);
        assertEquals("/music/load.mp3", item.path);
        assertEquals(1234, item.size);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(second.isCached(uri));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService service = bind();
        service.setCurrentCache("first.cache", false);
        String uri = TestHost.url(server, "/other.mp3");
        command("DOWNLOAD", uri);
        // Switched while the download runs, so the result belongs to first.cache and not to the
        // current map.
        service.setCurrentCache("second.cache", false);
        TestHost.runUntil(() -> broadcasts.count(BROADCAST + "DOWNLOADED") == 1);

        // The current cache, second.cache, never got the item.
        assertFalse(service.hasItem(uri));
        // A new map read from the file, since first.cache now exists only there.
        AudioCacheMap first = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        first.load(app, "first.cache");
        assertTrue(first.hasCachedFile(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, first.get(uri).status);
        assertEquals(first.getPath(uri), broadcasts.first(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
    }
}
