package com.taltenix.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download made for a cache file other than AudioCacheService's current one: marks KEY
 * downloaded and cached at PATH in the cache of AUDIO_CACHE_FILENAME, writes that file and
 * broadcasts SAVED with the extras it was given, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showSavingNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no broadcast.
        if (!"com.example.songs.ikhits.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.songs.ikhits.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.songs.ikhits.extra.KEY");
        // No action yet: it becomes SAVED or ERROR below.
        Intent message = new Intent();
        message.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // The registered cache is changed in place, so whoever holds it sees the download.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // Otherwise the file is read into a new map that is not registered. A missing file
                // ends in ERROR.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                cache.load(this, fileName);
            }
            // Path and flag come before the status, so a listener told of DOWNLOADED finds both
            // set.
            cache.setPath(key, intent.getStringExtra("com.example.songs.ikhits.extra.PATH"));
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(this, fileName);
            message.setAction("com.example.songs.ikhits.AudioCacheUpdater.broadcast.SAVED");
            // All the extras given, KEY and PATH among them, go back with SAVED.
            message.putExtras(intent.getExtras());
        }
        catch (IOException e) {
            e.printStackTrace();
            message.setAction("com.example.songs.ikhits.AudioCacheUpdater.broadcast.ERROR");
            message.putExtra("com.example.songs.ikhits.extra.KEY", key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
