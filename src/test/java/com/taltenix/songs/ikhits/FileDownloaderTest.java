/*
 * Runs FileDownloader under Robolectric against a local HttpServer and checks its files and the
 * local broadcasts it sends. setUp serves four paths: a whole 3000-byte song, a 404, an HTML page
 * under an .mp3 name, and a slow song that stalls halfway until the test releases cancelSent. Each
 * test starts the service with an intent built by download, then calls TestHost.runUntil, which
 * idles the main looper and starts queued services until the awaited broadcasts have arrived.
 * tearDown stops the server and unregisters the recorder so broadcasts cannot leak into later
 * tests.
 */
package com.taltenix.songs.ikhits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Joined with a suffix to form each broadcast action; must match what the service sends.
     */
    private static final String BROADCAST = "com.example.songs.ikhits.FileDownloader.broadcast.";
    /**
     * Prefix of every extra key the service reads and writes.
     */
    private static final String EXTRA = "com.example.songs.ikhits.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled with 7s in setUp; the downloaded file is compared byte for byte, and its length is
     * the expected progress total.
     */
    private final byte[] song = new byte[3000];
    /**
     * Counted down only by the cancel test; until then the /slow.mp3 handler waits up to 10
     * seconds.
     */
    private final CountDownLatch cancelSent = new CountDownLatch(1);
    private HttpServer server;
    private TestHost.Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(song, (byte) 7);
        server = TestHost.server();
        // TestHost.respond sets Content-Type, sends the code with the body length, then writes and
        // closes the body.
        server.createContext("/song.mp3", exchange -> TestHost.respond(exchange, 200, "audio/mpeg", song));
        // The Content-Type is acceptable here, so only the 404 status can make this download fail.
        server.createContext("/missing.mp3", exchange -> TestHost.respond(exchange, 404, "audio/mpeg", new byte[0]));
        // Status and body are good; only the text/html Content-Type, listed as unacceptable by
        // download, should reject it, although the header also carries a charset.
        server.createContext("/page.mp3", exchange -> TestHost.respond(exchange, 200, "text/html; charset=utf-8", song));
        server.createContext("/slow.mp3", exchange -> {
            // half the song, then the rest once the test has sent CANCEL
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares all 3000 bytes up front, so the client knows the total before the stall.
            exchange.sendResponseHeaders(200, song.length);
            OutputStream out = exchange.getResponseBody();
            out.write(song, 0, 1500);
            // Pushes the first half to the client while the handler then blocks on the latch.
            out.flush();
            try {
                cancelSent.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, then finishes the body anyway.
                Thread.currentThread().interrupt();
            }
            out.write(song, 1500, 1500);
            out.close();
        });
        server.start();
        // One recorder for all five actions, so received keeps their arrival order across kinds.
        broadcasts = new TestHost.Broadcasts(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
                BROADCAST + "DOWNLOADED", BROADCAST + "CANCELLED", BROADCAST + "ERROR");
    }

    @After
    public void tearDown() {
        server.stop(0);
        broadcasts.close();
    }

    /**
     * FROM_URI is the full loopback URL; TO_PATH is put only for a non-null file, which lets a
     * test send a request without a target. text/html is always marked unacceptable.
     */
    private Intent download(String path, File toFile) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", TestHost.url(server, path));
        if (toFile != null) intent.putExtra(EXTRA + "TO_PATH", toFile.getAbsolutePath());
        ArrayList<String> unacceptable = new ArrayList<>(Arrays.asList("text/html"));
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", unacceptable);
        return intent;
    }

    /**
     * Targets sit in the app's files directory inside Robolectric's per-test sandbox.
     */
    private File target(String name) {
        return new File(app.getFilesDir(), name);
    }

    @Test
    public void downloadsTheFileAndReportsEachStep() throws Exception {
        File file = target("song.mp3");
        TestHost.start(download("/song.mp3", file));
        // Waits for the single DOWNLOADED; the steps before it are read back from received
        // afterward.
        TestHost.runUntil(() -> broadcasts.count(BROADCAST + "DOWNLOADED") == 1);

        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertEquals(file.getAbsolutePath(), broadcasts.first(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        Intent progress = broadcasts.first(BROADCAST + "PROGRESS");
        // The first PROGRESS is expected to already carry the full 3000 of 3000 bytes for a body
        // this small.
        assertEquals(3000L, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(3000L, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(file.getAbsolutePath(), broadcasts.first(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(0, broadcasts.count(BROADCAST + "ERROR"));
    }

    @Test
    public void failedDownloadsSendErrorAndLeaveNoFile() throws Exception {
        File missing = target("missing.mp3");
        File page = target("page.mp3");
        // one service, so the four are handled in this order
        ServiceController<FileDownloader> downloader = TestHost.start(download("/missing.mp3", missing));
        downloader.withIntent(download("/page.mp3", page)).startCommand(0, 2);
        // a cancel for another download is no download request of its own
        Intent cancelOther = new Intent("com.example.songs.ikhits.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancelOther.putExtra(EXTRA + "FROM_URI", TestHost.url(server, "/other.mp3"));
        downloader.withIntent(cancelOther).startCommand(0, 3);
        downloader.withIntent(download("/song.mp3", null)).startCommand(0, 4);
        // Three errors are expected (missing, page, and the request without TO_PATH); cancelOther
        // adds none.
        TestHost.runUntil(() -> broadcasts.count(BROADCAST + "ERROR") >= 3);

        ArrayList<String> messages = new ArrayList<>();
        // received keeps arrival order, so messages 0 to 2 follow the order the intents were
        // started.
        for (Intent error : broadcasts.received) {
            if (error.getAction().endsWith("ERROR")) messages.add(error.getStringExtra(EXTRA + "FROM_URI") + " " + error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        }
        assertTrue(messages.toString(), messages.get(0).startsWith(TestHost.url(server, "/missing.mp3")) && messages.get(0).contains("404"));
        assertTrue(messages.toString(), messages.get(1).startsWith(TestHost.url(server, "/page.mp3")) && messages.get(1).contains("text/html"));
        // A request without TO_PATH is rejected with the app's invalid-parameters text, joined to
        // its URL by one space.
        assertEquals(TestHost.url(server, "/song.mp3") + " " + app.getString(R.string.error_invalid_parameters), messages.get(2));
        // The unmatched cancel must not report a cancellation.
        assertEquals(0, broadcasts.count(BROADCAST + "CANCELLED"));
        // Failed downloads must leave nothing at their target paths.
        assertFalse(missing.exists());
        assertFalse(page.exists());
        assertEquals(0, broadcasts.count(BROADCAST + "DOWNLOADED"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        File file = target("slow.mp3");
        ServiceController<FileDownloader> downloader = TestHost.start(download("/slow.mp3", file));
        // Waits until the download is under way and the server is stalled halfway.
        TestHost.runUntil(() -> broadcasts.count(BROADCAST + "DOWNLOADING") == 1);

        Intent cancel = new Intent("com.example.songs.ikhits.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", TestHost.url(server, "/slow.mp3"));
        // Goes to the same service instance as the download, with the next start id.
        downloader.withIntent(cancel).startCommand(0, 2);
        // the service stopped itself: Android destroys it
        downloader.destroy();
        // Releasing the latch lets the server send the rest; the download must still end as
        // cancelled.
        cancelSent.countDown();
        // one CANCELLED from the request, one when the download has ended
        TestHost.runUntil(() -> broadcasts.count(BROADCAST + "CANCELLED") == 2);

        // Even though the server finished the body, the partial file must be gone.
        assertFalse(file.exists());
        assertEquals(0, broadcasts.count(BROADCAST + "DOWNLOADED"));
    }
}
