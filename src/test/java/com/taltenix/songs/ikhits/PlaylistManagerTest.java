/*
 * Drives the PlaylistManager service through SAVE, LOAD, EXPAND and CANCEL intents, and checks the
 * static current playlist and the local broadcasts that answer each command. Tests build a
 * playlist with Playlist.PlaylistExpander and set it as current. They then call send, which starts
 * a fresh service instance and waits in await for one named broadcast. The receiver registered in
 * listen collects every broadcast into received. await idles the main looper and removes the
 * intent it matches, so a later await for the same name finds the next one. Stored status is read
 * back through readStatus, isLoading and isBusy.
 */
package com.taltenix.songs.ikhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are P + "action.", broadcasts P + "broadcast.", and the preferences file is P
     * without its last character.
     */
    private static final String P = PlaylistManager.getPrefix();
    /**
     * Extra keys are spelled out here and must match what the service reads and writes.
     */
    private static final String X = "com.exampledev.songs.ikhits.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in delivery order as await idles the main looper.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { received.add(intent); }
    };

    @Before public void listen() {
        // The same receiver gets one filter per broadcast; a single unregister in stopListening
        // drops them all.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            IntentFilter filter = new IntentFilter(P + "broadcast." + b);
            filter.addCategory(Intent.CATEGORY_DEFAULT); // the broadcasts carry it
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        }
    }

    /**
     * LocalBroadcastManager outlives a test, so leftover registrations would collect intents from
     * the next one.
     */
    @After public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test public void saveThenLoadGivesTheSamePlaylist() throws Exception {
        Playlist saved = playlist("p1");
        PlaylistManager.setCurrentPlaylist(saved);
        send(intent("SAVE", "round.json"), "PLAYLIST_SAVED");
        // Clearing current ensures the loaded playlist comes from the file, not the object just
        // saved.
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals("p1", send(intent("LOAD", "round.json"), "PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        // A successful load leaves the stored status FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertSameFields(saved, loaded);
        assertEquals(saved.tracks.size(), loaded.tracks.size());
        for (int i = 0; i < saved.tracks.size(); i++) {
            Playlist.Track a = saved.tracks.get(i), b = loaded.tracks.get(i);
            // Concatenating compares four fields in one assert; a null field turns into "null" on
            // both sides.
            assertEquals(a.file + a.title + a.description + a.type, b.file + b.title + b.description + b.type);
        }
    }

    @Test public void expandMakesOneTrackPerArrayEntryThenSaves() throws Exception {
        Playlist orig = playlist("p2");
        PlaylistManager.setCurrentPlaylist(orig);
        // SAVE_AFTER_EXPANDING asks for a save under FILENAME once expanding is done, which sends
        // a second broadcast.
        Intent expand = expandIntent().putExtra(X + "FILENAME", "expanded.json").putExtra(X + "SAVE_AFTER_EXPANDING", true);
        assertEquals("p2", send(expand, "PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertSameFields(orig, expanded);
        // Expanded tracks come from these resource arrays, not from the two tracks playlist built,
        // so counts and order follow playlist_files.
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(files.length, expanded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i] + titles[i], expanded.tracks.get(i).file + expanded.tracks.get(i).title);
        }
        // Uses await, not send: no new command, only the save the expand triggered.
        assertEquals("expanded.json", await("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
    }

    @Test public void loadReportsWhyNothingWasLoaded() throws Exception {
        Playlist current = playlist("p3");
        PlaylistManager.setCurrentPlaylist(current);
        send(intent("SAVE", "old.json"), "PLAYLIST_SAVED");
        // Makes the file older than the 50 ms MAX_AGE_MILLISECS below: its age of more than 100 ms
        // exceeds 50, so LOAD must report STALE.
        Thread.sleep(100);
        assertEquals("STALE", send(intent("LOAD", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 50L), "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        // A refused load keeps the current object, and the stored status is no longer loading or
        // busy.
        assertSame(current, PlaylistManager.getCurrentPlaylist());
        assertFalse(PlaylistManager.isLoading(app) || PlaylistManager.isBusy(app));
        // A missing file is NOT_FOUND via PLAYLIST_NOT_LOADED, while an empty filename is an ERROR
        // broadcast with ERROR_LOADING.
        assertEquals("NOT_FOUND", send(intent("LOAD", "missing.json"), "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        assertEquals("ERROR_LOADING", send(intent("LOAD", ""), "ERROR").getStringExtra(X + "STATUS"));
    }

    @Test public void expandWithoutPlaylistAndWorkAfterCancelAreErrors() throws Exception {
        PlaylistManager.setCurrentPlaylist(null);
        // Expanding with no current playlist is refused with ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", send(expandIntent(), "ERROR").getStringExtra(X + "STATUS"));
        Playlist current = playlist("p4");
        PlaylistManager.setCurrentPlaylist(current);
        send(intent("SAVE", "cancelled.json"), "PLAYLIST_SAVED");
        // One instance gets CANCEL first, then EXPAND and LOAD; both later commands are expected
        // to fail with CANCELLED_ statuses, in that order.
        ServiceController<PlaylistManager> c = Robolectric.buildService(PlaylistManager.class, intent("CANCEL", null)).create();
        c.startCommand(0, 1);
        c.withIntent(expandIntent()).startCommand(0, 2);
        c.withIntent(intent("LOAD", "cancelled.json")).startCommand(0, 3);
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(X + "STATUS"));
        assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(X + "STATUS"));
        // The cancelled load must not replace current, although cancelled.json exists.
        assertSame(current, PlaylistManager.getCurrentPlaylist());
    }

    @Test public void isLoadingAndIsBusyFollowTheStoredStatus() {
        // The service holds these states only while its worker runs, so they are stored here.
        SharedPreferences prefs = app.getSharedPreferences(P.substring(0, P.length() - 1), Context.MODE_PRIVATE);
        for (PlaylistStatus s : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING}) {
            prefs.edit().putString("STATUS", s.name()).commit();
            // LOADING is loading but not busy; EXPANDING is both; SAVING is busy but not loading.
            assertEquals(s.name(), s != PlaylistStatus.SAVING, PlaylistManager.isLoading(app));
            assertEquals(s.name(), s != PlaylistStatus.LOADING, PlaylistManager.isBusy(app));
        }
    }

    /**
     * Two-track playlist with every extra field set, so a round trip that dropped a field would be
     * seen; the four arrays are parallel by index.
     */
    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(id, "Title " + id);
        e.settings = "{\"shuffle\":true}";
        e.metadata = "meta " + id;
        e.style = "dark";
        e.extras = "extras " + id;
        return e.expand(new String[] {"a.mp3", "http://x/b.mp3"}, new String[] {"A", "B"},
                new String[] {"about A", "about B"}, new String[] {"audio", "stream"}).toPlaylist();
    }

    /**
     * Compares id, title, and the four string fields in one joined assert.
     */
    private static void assertSameFields(Playlist a, Playlist b) {
        assertEquals(a.id, b.id);
        assertEquals(a.title, b.title);
        assertEquals(a.settings + a.metadata + a.style + a.extras, b.settings + b.metadata + b.style + b.extras);
    }

    /**
     * filename may be null, which puts a null FILENAME extra.
     */
    private Intent intent(String action, String filename) {
        return new Intent(P + "action." + action, null, app, PlaylistManager.class).putExtra(X + "FILENAME", filename);
    }

    /**
     * EXPAND carries the resource ids of four parallel arrays: files, titles, descriptions and
     * track types.
     */
    private Intent expandIntent() {
        return intent("EXPAND", null).putExtra(X + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /**
     * Each call creates a new service instance and starts it with start id 1 before waiting.
     */
    private Intent send(Intent command, String broadcast) throws InterruptedException {
        Robolectric.buildService(PlaylistManager.class, command).create().startCommand(0, 1);
        return await(broadcast);
    }

    private Intent await(String broadcast) throws InterruptedException {
        // Polls for up to 10 seconds, idling the main looper on each round and sleeping 10 ms
        // between rounds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i : received) {
                if (i.getAction().equals(P + "broadcast." + broadcast)) {
                    // Removing during the for-each is safe only because the loop returns at once.
                    received.remove(i);
                    return i;
                }
            }
        }
        // Lists the broadcasts that did arrive to show what came instead.
        throw new AssertionError("no " + broadcast + " broadcast; got " + received);
    }
}
