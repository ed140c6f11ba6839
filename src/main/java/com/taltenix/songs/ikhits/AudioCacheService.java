/*
 * Keeps the app's current audio cache, a map of items keyed by source URI, and drives downloads,
 * deletes, loads and saves of that cache by starting helper services and listening for their local
 * broadcasts through four inner receivers. Each receiver checks that a broadcast belongs to the
 * current cache file, or to the load or save in flight, then updates the map and sends this
 * service's own broadcasts. A start raises activeDownloads and pendingDownloads tracks the URIs in
 * flight; when a matching end broadcast brings the count to zero, the cache is saved if changed
 * and foreground mode ends. A static registry of maps by file name is how the loader, the saver
 * and the merge step find the map for a file name. onCreate must run first, because it creates the
 * broadcast manager and registers the receivers that every other path depends on.
 */
package com.taltenix.songs.ikhits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheController method delegates to currentCache and falls back to an empty value when
 * currentCache is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Passed as the capacity argument wherever this service constructs a fresh AudioCacheMap.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Created lazily by registerCache as a ConcurrentHashMap and shared by all instances; until
     * the first registration it is null, so getCache returns null.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Acts only on outcomes for the name held in savingFileName, so broadcasts about any other
     * save are ignored; every handled outcome clears savingFileName and then starts a queued load
     * if pendingFileName holds a name.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.songs.ikhits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.songs.ikhits.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamping lastSaveTime makes hasChanged false until a later status change
                    // moves lastChangeTime past it again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    // Clearing the name lets startSaver accept this file again, because it skips a
                    // name equal to savingFileName.
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // loadCache clears pendingFileName itself when it starts that name; the
                        // assignment below also covers the case where loadCache skipped because
                        // that name was already loading.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            else if ("com.example.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.songs.ikhits.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime is left alone here, so hasChanged stays true and the next
                    // saveCacheIfChanged writes the cache again.
                    notifyCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            else if ("com.example.songs.ikhits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.songs.ikhits.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // notifyError carries an empty FILE extra, so listeners learn that a save
                    // failed but not which file.
                    notifyError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the outcomes of AudioCacheUpdater, keyed by the source URI in KEY; only a key this
     * service has in pendingDownloads affects the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.songs.ikhits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.songs.ikhits.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.songs.ikhits.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.songs.ikhits.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.songs.ikhits.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent throws here; the exception is
                                // swallowed so the bookkeeping below still runs.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ce) {

                            }
                        }
                    }
                    // A key in pendingDownloads was counted when its download began, so only then
                    // is activeDownloads lowered; a key not pending still gets its DOWNLOADED
                    // broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // The set is dropped when empty; isPending and addPending both treat
                            // null as an empty set.
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        notifyDownloaded(key, path);
                        // With two downloads running, the first end takes the count from 2 to 1
                        // and does nothing else; the second takes it to 0, which saves the cache
                        // if changed and leaves foreground mode.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            // Clamping at zero keeps surplus end broadcasts from driving the count
                            // negative, so the next start again begins from one.
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            // Passing true also removes the progress notification that was shown
                            // with the foreground start.
                            stopForeground(true);
                        }
                    }
                    else {
                        notifyDownloaded(key, path);
                    }
                }
                return;
            }
            else if ("com.example.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.songs.ikhits.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update sends no broadcast of its own; it only releases
                    // the pending entry and the count.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            else if ("com.example.songs.ikhits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.songs.ikhits.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader outcomes in two modes chosen by MERGE_AND_DELETE: a plain load
     * adopts the loaded map as current, while merge-and-delete folds the current map into a map
     * loaded from another file and then removes that other file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.songs.ikhits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.songs.ikhits.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.songs.ikhits.extra.MERGE_AND_DELETE", false);
                    boolean handled = false;
                    // Merge mode adopts the loaded map, moves it under currentFileName, deletes
                    // the source file, records it as not found and drops it from the registry.
                    if (mergeAndDelete) {
                        // The current file itself is never merged and deleted this way, because
                        // that would delete the very file the current cache is saved in.
                        if (!fileName.equals(currentFileName)) {
                            // A null result means no map is registered under this name, and the
                            // broadcast is then dropped with no LOADED notice.
                            AudioCacheMap cache = AudioCacheService.getCache(fileName);
                            if (cache != null) {
                                // Listeners are moved onto the adopted map so its deletes and
                                // status changes reach this service, as they did for the map it
                                // replaces.
                                cache.deleteListener = cacheListener;
                                cache.statusListener = internalListener;
                                // merge is given the old current map, so the entries of both maps
                                // end up in the loaded one, which then replaces it.
                                if (cache != currentCache && currentCache != null) {
                                    // Merge the cache.
                                    cache.merge(currentCache);
                                }
                                currentCache = cache;
                                // Registered under currentFileName, not the loaded name, so
                                // getCache(currentFileName) now returns the merged map.
                                AudioCacheService.registerCache(currentFileName, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the loaded cache file sits.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is ignored; the record in shared
                                    // preferences and the registry removal below happen either
                                    // way.
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // We don't really need to notify of the cache's deletion.
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // Stores true under the key notfound_ plus the file name in the
                                // service's private shared preferences.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (caches != null) {
                                    // After this, getCache(fileName) returns null for the
                                    // merged-away name.
                                    caches.remove(fileName);
                                }
                                handled = true;
                            }
                        }
                        // handled stays false when the names match or no map was registered, and
                        // then neither the change time nor the LOADED broadcast is touched.
                        if (handled) {
                            // Stamping the change time makes hasChanged true, so the merged map is
                            // written out by the next saveCacheIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(fileName);
                        }
                    }
                    else {
                        // A plain load is adopted only when it is for currentFileName; a load
                        // finishing for any other name changes nothing here.
                        if (fileName.equals(currentFileName)) {
                            // inheritOldCache true merges the previous current map into the loaded
                            // one, so items added while the load ran are kept.
                            setCurrentCache(fileName, true);
                            if (fileName.equals(pendingFileName)) pendingFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(fileName);
                            // loadingFileName is cleared only after setCurrentCache; while it
                            // still holds this name, a loadCache for the same name from inside
                            // setCurrentCache is skipped.
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }
            else if ("com.example.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.songs.ikhits.extra.FILENAME");
                // Only the load in flight counts; a cancel for any other name is ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    notifyCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            else if ("com.example.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.songs.ikhits.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.songs.ikhits.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only recorded in shared preferences; no error
                // broadcast is sent.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    notifyError();
                    loadingFileName = "";
                }
                return;
            }
            else if ("com.example.songs.ikhits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.songs.ikhits.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.songs.ikhits.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are dropped without any broadcast or state change.
                if (mergeAndDelete) return;
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    notifyError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts; a download is relevant when it was started for the
     * current cache file, which startDownload passes as AUDIO_CACHE_FILENAME, or when the current
     * map holds its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.example.songs.ikhits.extra.AUDIO_CACHE_FILENAME");
            // With cache a current, a download started under a matches; after a switch to cache b,
            // its broadcasts match only through b's map containing the URI.
            boolean fileNameMatches = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
            if ("com.example.songs.ikhits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songs.ikhits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fileNameMatches || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.songs.ikhits.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // This adds the URI to the pending set but does not raise activeDownloads;
                        // only showForegroundNotification does that, and a second add of the same
                        // URI leaves the set unchanged.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // The earlier branch does not return, but each broadcast has one action, so at most
            // one of these branches runs.
            if ("com.example.songs.ikhits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songs.ikhits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fileNameMatches || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.songs.ikhits.extra.TO_PATH");
                        // The cached flag is set before the status change, so a listener told of
                        // DOWNLOADED already sees the item as cached.
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.songs.ikhits.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.songs.ikhits.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ce) {

                                }
                            }
                        }
                        boolean counted = false;
                        // Only downloads started for the current file, or still pending here, were
                        // counted, so only they lower activeDownloads below.
                        if (fileNameMatches || isPending(fromUri)) {
                            counted = true;
                        }
                        // The URI is removed from the pending set even when counted is false, so
                        // the set never keeps finished downloads.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        notifyDownloaded(fromUri, toPath);
                        if (counted) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Hand the downloaded file over to AudioCacheUpdater.
                    if (!fileNameMatches) {
                        String toPath = intent.getStringExtra("com.example.songs.ikhits.extra.TO_PATH");
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updateCacheIntent = new Intent(
                                    "com.example.songs.ikhits.AudioCacheUpdater.action.SET_DOWNLOADED",null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // All extras of the downloader broadcast are copied first, then the
                            // file name, KEY and PATH are put explicitly for the updater.
                            updateCacheIntent.putExtras(intent.getExtras());
                            updateCacheIntent.putExtra("com.example.songs.ikhits.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updateCacheIntent.putExtra("com.example.songs.ikhits.extra.KEY", fromUri);
                            updateCacheIntent.putExtra("com.example.songs.ikhits.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService from API 26 and plain
                            // startService below it.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateCacheIntent);
                        }
                    }
                }
                return;
            }
            if ("com.example.songs.ikhits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songs.ikhits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fileNameMatches || currentCache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.example.songs.ikhits.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.songs.ikhits.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.songs.ikhits.extra.TO_PATH");
                        // The notification text is the last path segment: /music/song.mp3 gives
                        // song.mp3, a backslash is tried when no slash is found, and with neither
                        // separator the whole path is shown.
                        String text = "";
                        if (toPath != null) {
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) pos = toPath.lastIndexOf('\\');
                            if (pos >= 0) {
                                text = toPath.substring(pos + 1);
                            }
                            else {
                                text = toPath;
                            }
                        }
                        // The shared builder is mutated here, which is why startDownload resets
                        // its text to empty before each new start.
                        Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Using the foreground notification's id replaces that notification in
                        // place rather than posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.example.songs.ikhits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songs.ikhits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fileNameMatches || currentCache.contains(fromUri)) {
                        // The status is set for any relevant download, but the count is lowered
                        // only for one this service counted.
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (fileNameMatches || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.example.songs.ikhits.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songs.ikhits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fileNameMatches || currentCache.contains(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        // A message from the downloader is forwarded as is; without one, the
                        // generic error broadcast is sent instead.
                        String errorMessage = intent.getStringExtra("com.example.songs.ikhits.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(errorMessage);
                        }
                        else {
                            notifyError();
                        }
                        if (fileNameMatches || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Name of the cache file whose load is in flight, or empty; loadCache will not start a second
     * load for the same name.
     */
    private String loadingFileName;
    /**
     * Name of the cache file whose save is in flight, or empty; the saver receiver acts only on
     * outcomes for this name.
     */
    private String savingFileName;
    /**
     * Together with lastChangeTime this decides hasChanged; both start at zero, so nothing counts
     * as changed until a status change.
     */
    private long lastSaveTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * URIs of downloads in flight; null stands for an empty set and is restored whenever the last
     * entry is removed.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once by getNotificationBuilder and reused for every foreground and progress
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private long lastChangeTime;
    /**
     * Number of started downloads not yet ended; each start adds one and each counted end removes
     * one.
     */
    private int activeDownloads;
    /**
     * Told of each status change after the service's own handling, only when it is not null.
     */
    private AudioCacheController.StatusListener externalListener;
    /**
     * Name of the file the current map belongs to, set by setCurrentCache; it empty until then,
     * and the downloader receiver matches against it.
     */
    String currentFileName = "";
    /**
     * A load queued behind a save; the saver receiver starts it when the save ends, and loadCache
     * and the loader receiver clear it.
     */
    private String pendingFileName = "";

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /*
     * Convert to a foreground service (and display the persistent notification).
     */
    private void showForegroundNotification(Notification notification) {
        // Every call raises activeDownloads. Only a matching DOWNLOADED, CANCELLED or ERROR
        // broadcast lowers it again.
        ++activeDownloads;
        // The same id is used for progress updates, so they change this notification's content
        // instead of adding new ones.
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * An empty or null name is ignored, and a null map removes any entry under that name.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(fileName, cache);
            }
            else {
                caches.remove(fileName);
            }
        }
    }

    private static final String PREF_PREFIX_NOTFOUND = "notfound_";

    /**
     * apply queues the preference write and returns without waiting for it.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_PREFIX_NOTFOUND + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A save is skipped when the same name is already saving; a different name replaces
     * savingFileName, and from then on only outcomes for the new name are acted on.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is placed in the static registry under the file name before the saver
                // service is started.
                registerCache(fileName, cache);
                intent.putExtra("com.example.songs.ikhits.extra.FILENAME", fileName);
                savingFileName = fileName;
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, or while the registry has never been
     * created.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0 && caches != null) {
             cache = caches.get(fileName);
        }
        return cache;
    }

    /**
     * Always saves currentCache, so whatever name is given receives the current map's contents.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Saves only after a status change newer than the last completed save.
     */
    private void saveCacheIfChanged() {
        if (hasChanged()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Sent through the local broadcast manager, so only receivers inside this app process see it.
     */
    private void notifyAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.songs.ikhits.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songs.ikhits.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.songs.ikhits.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.songs.ikhits.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songs.ikhits.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.songs.ikhits.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With a change at time 1000 and a save at 900 this is true; after a SAVED at 1200 it is false
     * until the next change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    final void notifyDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.songs.ikhits.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songs.ikhits.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.songs.ikhits.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the registered map for fileName current, or creates, registers and starts loading an
     * empty one when none is registered; in that case inheritOldCache has no effect and the old
     * map's entries are not carried over.
     */
    final void setCurrentCache(String fileName, boolean inheritOldCache) {
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            currentCache.statusListener = internalListener;
            AudioCacheService.registerCache(fileName, currentCache);
            loadCache(fileName);
        }
        else {
            cache.statusListener = internalListener;
            cache.deleteListener = cacheListener;
            // Entries of the old current map are merged into the registered one before it replaces
            // it, and only when the two are different objects.
            if (inheritOldCache && currentCache != null &&
                    cache != currentCache) {
                cache.merge(currentCache);
            }
            // currentFileName is set last, after the map is swapped, in both branches.
            currentCache = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Uses the audio_cache channel that onCreate creates on API 26 and later; the builder is
     * ongoing and alerts only once, so repeated progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Null-safe: a null set or a null URI both give false.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * The set is created on first use, because null stands for empty.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /*
     * Start downloading a file.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns true when the URI is already pending, already cached with its file on disk, or
        // queued now; returns false when there is no current map, the URI is empty, or there is no
        // network.
        if (isPending(fromUri)) {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite set the cache check is skipped; a cached record whose file is missing
            // from disk is downloaded again.
            if (!overwrite && currentCache.hasCachedFile(fromUri)) {
                String toPath = currentCache.getPath(fromUri);
                File toFile = new File(toPath);
                if (toFile.exists()) {
                    // The status is reset to READY and the caller is told the file is in cache,
                    // and no foreground count is taken.
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    notifyAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // With no network, nothing is queued and false is returned.
            if (NetworkChecker.isConnected()) {
                // Only a download that is started takes a foreground count.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Raises activeDownloads and enters foreground mode; the count comes down again
                // only through a matching DOWNLOADED, CANCELLED or ERROR broadcast.
                showForegroundNotification(notification);
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                File dir = new File(currentCache.getDirectory());
                // The cache directory is created if missing before the target path inside it is
                // made.
                dir.mkdirs();
                String toPath = currentCache.createPath(fromUri);
                // The new path is stored in the map first and read back for the extra, so the map
                // and the downloader agree on the target.
                currentCache.setPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.songs.ikhits.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.songs.ikhits.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.example.songs.ikhits.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.songs.ikhits.extra.AUTOPLAY", autoplay);
                // This extra is how the downloader receiver later decides fileNameMatches for this
                // download.
                intent.putExtra("com.example.songs.ikhits.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.songs.ikhits.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.songs.ikhits.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // overwrite only decides whether the cache check above is skipped; the downloader
                // always receives false here.
                intent.putExtra("com.example.songs.ikhits.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.songs.ikhits.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // The URI becomes pending right after the start; the DOWNLOADING broadcast later
                // adds it again without effect.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean downloadItem(String fromUri) {
        return startDownload(fromUri, false,  false, null);
    }

    /**
     * Returns true whenever there is a connection and the map has a cached file for the URI, even
     * when the path is empty or the delete later fails; otherwise false.
     */
    public final boolean deleteItem(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkChecker.isConnected()) {
                if (currentCache.hasCachedFile(fromUri)) {
                    final String path = currentCache.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        // An existing file is removed through FileDeleter, whose callback updates
                        // the record and sends DELETED, or sends an error message on failure.
                        if (file.exists()) {
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        currentCache.setCached(fromUri, false);
                                        currentCache.setStatus(fromUri, CacheItem.Status.READY);
                                        notifyDeleted(fromUri, path);
                                    } else {
                                        notifyErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleter.execute(path);
                        } else {
                            // A file already gone is just unflagged and set READY, with no DELETED
                            // broadcast.
                            currentCache.setCached(fromUri, false);
                            currentCache.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A request for the name already loading is skipped, so repeated load requests start the
     * loader once.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.songs.ikhits.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // Starting the queued name here clears the queue so the saver receiver does not load
            // it a second time.
            if (fileName.equals(pendingFileName)) pendingFileName = "";
        }
    }

    final void notifyLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.songs.ikhits.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songs.ikhits.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.songs.ikhits.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songs.ikhits.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty here, while notifyErrorMessage carries the URI under the same key.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.example.songs.ikhits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songs.ikhits.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as the generic error, so receivers tell them apart by whether ERROR_MESSAGE is
     * present.
     */
    final void notifyErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.songs.ikhits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songs.ikhits.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.songs.ikhits.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Passed to every AudioCacheMap this service builds and reattached to adopted maps, so file
     * deletes made through the map reach the app as broadcasts.
     */
    private final AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onItemDeleted(String fromUri, String path, boolean success) {
            if (success) {
                notifyDeleted(fromUri, path);
            }
            else {
                notifyErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * cacheListener is declared above, and field initializers run in textual order, so this map is
     * built with a non-null delete listener.
     */
    AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);

    /**
     * Every status change stamps lastChangeTime, which is what makes hasChanged true and a later
     * save happen.
     */
    private AudioCacheController.StatusListener internalListener = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /*
     * Local broadcast manager used to send the service's status broadcasts.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Ignored when there is no current map.
     */
    @Override
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void updateItem(String fromUri, int size, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.update(fromUri, size, status);
        }
    }

    @Override
    public final void setItemFlag(String fromUri, boolean cached) {
        if (currentCache != null) {
            currentCache.setCached(fromUri, cached);
        }
    }

    @Override
    public final void setItemSize(String fromUri, int size) {
        if (currentCache != null) {
            currentCache.setSize(fromUri, size);
        }
    }

    /**
     * Falls back to CacheItem.empty() rather than null when there is no current map.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.get(fromUri);
        }
        else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean hasItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.contains(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (currentCache != null) {
            return currentCache.hasCachedFile(fromUri);
        }
        return false;
    }

    @Override
    public final String getItemPath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getPath(fromUri);
        }
        return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    @Override
    public final String getItemFileName(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFileName(fromUri);
        }
        return "";
    }

    /**
     * Each bind gets a new binder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so the channel is created just there; its
        // importance is low and it shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The map made at construction is kept unless it is the shared EMPTY map, which gets a
        // fresh one of default size.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        }
        // The status listener is attached here; the delete listener already came from the
        // constructor.
        currentCache.statusListener = internalListener;
        // Each receiver is registered only once per instance, and the load and save names are
        // reset together with their receivers.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.songs.ikhits.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.songs.ikhits.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.songs.ikhits.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.songs.ikhits.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.songs.ikhits.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.songs.ikhits.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.songs.ikhits.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.songs.ikhits.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.songs.ikhits.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.songs.ikhits.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.songs.ikhits.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast can touch the map while it is being
        // torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This save runs after the saver receiver is gone, so its SAVED outcome is not seen by
        // this instance and lastSaveTime is not updated.
        saveCacheIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // After this, every controller method returns its fallback value.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent's action; START_NOT_STICKY asks the system not to recreate the
     * service after it is killed unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.songs.ikhits.AudioCache.action.START")) {
            // Do nothing
        }
        else if (action.equals("com.example.songs.ikhits.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.songs.ikhits.extra.FILENAME");
            // An empty name falls back to currentFileName; if both are empty, startSaver ignores
            // the request.
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.songs.ikhits.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs even when nothing changed since the last
            // completed save.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.example.songs.ikhits.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.songs.ikhits.extra.FILENAME");
            // Same fallback as the save action; an empty name with no current name makes loadCache
            // do nothing.
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Only starts the loader; currentFileName is not changed, so the result is adopted
            // only if it is for the current name.
            loadCache(fileName);
        }
        else if (action.equals("com.example.songs.ikhits.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        }
        else if (action.equals("com.example.songs.ikhits.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.songs.ikhits.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.songs.ikhits.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.songs.ikhits.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.songs.ikhits.extra.AUTOPLAY_INTENT");
            // The result is dropped, so a refused start gives the caller no broadcast.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.example.songs.ikhits.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.songs.ikhits.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The status is sent by its enum name and the key under the FILE extra.
     */
    private final void broadcastStatusChange(String key, CacheItem.Status status) {
        // Broadcast the new status of an item.
        Intent intent = new Intent();
        intent.setAction("com.example.songs.ikhits.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songs.ikhits.extra.STATUS", status.name());
        intent.putExtra("com.example.songs.ikhits.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Relays the downloader's DOWNLOADING with the same URI and target path.
     */
    private final void broadcastDownloading(String fromUri, String toPath) {
        // Broadcast the notification of downloading a file.
        Intent intent = new Intent();
        intent.setAction("com.example.songs.ikhits.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songs.ikhits.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.songs.ikhits.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for downloader errors that carry a message; no file extra is included.
     */
    private final void broadcastErrorMessage(String errorMessage) {
        // Broadcast an error message.
        Intent intent = new Intent();
        intent.setAction("com.example.songs.ikhits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songs.ikhits.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for the save this service was waiting on, after lastSaveTime is stamped.
     */
    private final void broadcastSaved(String fileName) {
        // Broadcast the cache we just saved.
        Intent intent = new Intent();
        intent.setAction("com.example.songs.ikhits.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songs.ikhits.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
}
